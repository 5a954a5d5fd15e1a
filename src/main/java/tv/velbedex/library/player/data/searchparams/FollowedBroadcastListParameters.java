/*
 * Search parameters for the followed-broadcast list, ordered by ListOrder.Live values with no
 * extra fields.
 */
package tv.velbedex.library.player.data.searchparams;

import tv.velbedex.library.player.data.ListOrder;

@SuppressWarnings("serial")
public class FollowedBroadcastListParameters extends SearchParameters<ListOrder.Live> {
	
	@Override
	public final Type getType() {
		return Type.FollowedBroadcast;
	}
}
