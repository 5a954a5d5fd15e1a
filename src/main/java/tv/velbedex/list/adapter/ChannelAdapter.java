/*
 * Common base for channel list adapters that types row views as ChannelItemView; binding comes
 * from ItemViewAdapter, and each subclass only chooses the row layout, as the phone and tablet
 * adapters do.
 */
package tv.velbedex.list.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import tv.velbedex.channel.Channel;
import tv.velbedex.list.view.ChannelItemView;

public abstract class ChannelAdapter<C extends Channel> extends ItemViewAdapter<C, ChannelItemView<C>> {

	public ChannelAdapter(final Context context, final ListStateCallback listStateCallback) {
		super(context, listStateCallback);
	}

	@Override
	protected ChannelItemView<C> createView(int position, final C item, View convertView, final ViewGroup parent) {
		return super.createView(position, item, convertView, parent);
	}

	@Override
	public void destroy() {
		super.destroy();

	}
}
