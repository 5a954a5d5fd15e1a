/*
 * Base for tablet channel lists that fixes the adapter factory, so every subclass shows its
 * channels through a TabletChannelAdapter built with the given context and list-state callback.
 */
package tv.velbedex.list;

import android.content.Context;

import tv.velbedex.channel.Channel;
import tv.velbedex.list.adapter.ChannelAdapter;
import tv.velbedex.list.adapter.TabletChannelAdapter;
import tv.velbedex.list.adapter.VelbedexBaseAdapter;

public abstract class TabletChannelList extends ChannelListBase {

	@Override
	public ChannelAdapter<Channel> createAdapter(final Context context, final VelbedexBaseAdapter.ListStateCallback listStateCallback) {
		return new TabletChannelAdapter(context, listStateCallback);
	}
}
