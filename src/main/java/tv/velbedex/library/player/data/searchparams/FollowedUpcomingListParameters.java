/*
 * Search parameters for the followed-upcoming list, ordered by ListOrder.Upcoming values with no
 * extra fields.
 */
package tv.velbedex.library.player.data.searchparams;

import tv.velbedex.library.player.data.ListOrder;

@SuppressWarnings("serial")
public class FollowedUpcomingListParameters extends SearchParameters<ListOrder.Upcoming> {
	
	@Override
	public final Type getType() {
		return Type.FollowedUpcoming;
	}
}
