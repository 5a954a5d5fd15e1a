package tv.velbedex.list.searchparams;

import tv.velbedex.library.player.data.ListOrder;

/**
 * Parameters for getting the followed upcoming list
 * 
 * 
 */
public class FollowedUpcomingListParameters extends SearchParameters<ListOrder.Upcoming> {

	/**
	 * Uses upcoming orders, but order starts null because no default is set here.
	 */
	@Override
	public final Type getType() {
		return Type.FollowedUpcoming;
	}

}
