/*
 * Parameters for the live broadcast list, whose order is derived from the search text rather than
 * stored.
 */
package tv.velbedex.list.searchparams;

import quince.Strings;

import tv.velbedex.library.player.data.ListOrder;

/**
 * Parameters for getting the live broadcast list
 * 
 * 
 */
public class LiveSearchParameters extends SearchParameters<ListOrder.Live> {

    @Override
    public ListOrder.Live getOrder() {
        // Null or empty text gives MOST_POPULAR; any text, such as "chess", gives MOST_RELEVANT.
        return Strings.isNullOrEmpty(searchText) ? ListOrder.Live.MOST_POPULAR : ListOrder.Live.MOST_RELEVANT;
    }
    @Override
    public void setOrder(ListOrder.Live order) {
        throw new RuntimeException("Don't do that.");
    }
	@Override
	public final Type getType() {
		return Type.Broadcast;
	}

}
