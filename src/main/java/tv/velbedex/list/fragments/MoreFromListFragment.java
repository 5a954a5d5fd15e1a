/*
 * A tablet channel list of content tied to one channel. The channel id is saved in the fragment
 * arguments at construction, and createProvider reads it back from there. It builds a merged
 * provider over two channel searches for that id, one for upcoming and one for recorded items.
 * When no id is stored, an empty provider is used instead.
 */
package tv.velbedex.list.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;

import tv.velbedex.channel.Channel;
import tv.velbedex.list.TabletChannelList;
import tv.velbedex.list.provider.ChannelProvider;
import tv.velbedex.list.provider.GatewayProvider;
import tv.velbedex.list.provider.MergeProvider;
import tv.velbedex.list.provider.NullProvider;
import tv.velbedex.list.searchparams.RecordedSearchParameters;
import tv.velbedex.list.searchparams.UpcomingSearchParameters;
import tv.velbedex.velbedex.R;

@SuppressLint("ValidFragment")
public class MoreFromListFragment extends TabletChannelList {
	private static final String KEY_CHANNEL_ID = "channel_id";

	public MoreFromListFragment() {
		super();
	}

	public MoreFromListFragment(long channelId) {
		super();

		// Stored in the arguments bundle rather than a field, so the id is available when the
		// framework recreates the fragment with the no-argument constructor.
		Bundle args = ensureArguments();
		args.putLong(KEY_CHANNEL_ID, channelId);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.channellist_morefrom_fragment;
	}

	@Override
	public GatewayProvider<Channel> createProvider() {
		Bundle args = getArguments();
		long channelId = args.getLong(KEY_CHANNEL_ID);

		// getLong returns 0 when the key is absent, so a missing id yields an empty provider
		// instead of searches for channel 0.
		if (channelId == 0) {
			return new NullProvider<Channel>();
		}
		UpcomingSearchParameters usp = new UpcomingSearchParameters();
		usp.channelId = channelId;

		RecordedSearchParameters rsp = new RecordedSearchParameters();
		rsp.channelId = channelId;

		// Results of the upcoming search and the recorded search are combined into one provider.
		return new MergeProvider<Channel>(
				new ChannelProvider(usp),
				new ChannelProvider(rsp)
		);
	}
}
