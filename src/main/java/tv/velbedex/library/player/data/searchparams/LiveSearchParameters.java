/*
 * Search parameters for live broadcasts, where the order is derived from the search text rather
 * than stored.
 */
package tv.velbedex.library.player.data.searchparams;

import com.google.common.base.Strings;

import tv.velbedex.library.player.data.ListOrder;

@SuppressWarnings("serial")
public class LiveSearchParameters extends SearchParameters<ListOrder.Live> {
	
	/**
	 * Ignores the inherited order field: null or empty text gives MOST_POPULAR, and any other text
	 * gives MOST_RELEVANT.
	 */
	public ListOrder.Live getOrder() {
		ListOrder.Live result;
		if (Strings.isNullOrEmpty(searchText))
			result = ListOrder.Live.MOST_POPULAR;
		else
			result = ListOrder.Live.MOST_RELEVANT;
		return result;
	}
	
	/**
	 * Always throws, because the order cannot be chosen by callers.
	 */
	public void setOrder(ListOrder.Live order) {
		throw new RuntimeException("Don't do that.");
	}
	
	@Override
	public final Type getType() {
		return Type.Broadcast;
	}
}
