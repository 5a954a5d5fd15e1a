/*
 * Tablet adapter for channel rows that uses the single tablet row layout for every channel,
 * whatever its type.
 */
package tv.velbedex.list.adapter;

import android.content.Context;

import tv.velbedex.channel.Channel;
import tv.velbedex.velbedex.R;

public final class TabletChannelAdapter extends ChannelAdapter<Channel> {


	public TabletChannelAdapter(final Context context, final ListStateCallback callback) {
		super(context, callback);
	}

	@Override
	protected final int getLayoutResId(final Channel channelData) {
		return R.layout.listitem_tablet;
	}
}
