/*
 * Phone adapter for channel rows that gives each bound row the shared QuickActionStarter and picks
 * a layout by channel type: live, recorded and upcoming channels each have their own row layout.
 */
package tv.velbedex.list.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import tv.velbedex.channel.Channel;
import tv.velbedex.list.QuickActionStarter;
import tv.velbedex.list.view.ChannelItemView;
import tv.velbedex.velbedex.R;

public final class PhoneChannelAdapter<C extends Channel> extends ChannelAdapter<C> {
	private final QuickActionStarter qaStarter;

	public PhoneChannelAdapter(final Context context, final ListStateCallback listStateCallback, final QuickActionStarter qaStarter) {
		super(context, listStateCallback);
		this.qaStarter = qaStarter;
	}

	@Override
	public final ChannelItemView<C> createView(final int position, final C item, final View convertView, final ViewGroup parent) {
		ChannelItemView<C> keyedCell = super.createView(position, item, convertView, parent);
		
		keyedCell.setQaStarter(qaStarter);
		
		return keyedCell;
	}
	
	@Override
	protected final int getLayoutResId(final C channelData) {
		final int resId;
		// Any other type throws IllegalArgumentException naming the type and the channel; a null
		// type would fail with NullPointerException at the switch itself.
		switch (channelData.type) {
			case LIVE:
				resId = R.layout.listitem_live;
				break;
			case RECORDED:
				resId = R.layout.listitem_latest;
				break;
			case UPCOMING:
				resId = R.layout.listitem_upcoming;
				break;
			default:
				throw new IllegalArgumentException(String.format("Unknown channel type: %s for channel: %s", channelData.type, channelData));
		}
		return resId;
	}
}
