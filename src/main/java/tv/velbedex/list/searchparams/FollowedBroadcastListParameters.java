package tv.velbedex.list.searchparams;

import tv.velbedex.library.player.data.ListOrder;

/**
 * Parameters for getting the followed broadcast list
 * 
 * 
 */
public class FollowedBroadcastListParameters extends SearchParameters<ListOrder.Live> {

	/**
	 * Uses live orders, but order starts null because no default is set here.
	 */
	@Override
	public final Type getType() {
		return Type.FollowedBroadcast;
	}

}
