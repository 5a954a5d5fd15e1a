/*
 * Adapter for the tablet's featured upcoming list that inflates every Channel item from the
 * listitem_tablet_upcoming_featured layout.
 */
package tv.velbedex.list.adapter;

import android.content.Context;

import tv.velbedex.channel.Channel;
import tv.velbedex.velbedex.R;

public class TabletUpcomingFeaturedAdapter extends ChannelAdapter<Channel> {

	public TabletUpcomingFeaturedAdapter(Context context, VelbedexBaseAdapter.ListStateCallback listStateCallback) {
		super(context, listStateCallback);
	}

	/**
	 * The data argument is ignored, so every item gets this layout.
	 */
	@Override
	protected int getLayoutResId(Channel data) {
		return R.layout.listitem_tablet_upcoming_featured;
	}

}
