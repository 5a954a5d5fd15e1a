/*
 * Fetches a channel's other channels from VelbedexApiService in a single request that asks for
 * "HLS,MP4". The otherChannels list is converted with ChannelConverter.
 */
package tv.velbedex.list.internal.loader;

import java.util.List;

import javax.annotation.Nullable;

import retrofit2.Call;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.Channel;
import tv.velbedex.api.data.OtherChannelsHolder;
import tv.velbedex.list.internal.converter.ChannelConverter;
import tv.velbedex.list.internal.loader.impl.ListLoaderImpl;

public class OtherChannelsLoader extends ListLoaderImpl<Channel, OtherChannelsHolder> {
	final long channelId;
	private final VelbedexApiService api;
	@Nullable
	private OtherChannelsHolder lastHolder;

	public OtherChannelsLoader(long channelId, VelbedexApiService api) {
		super(new ChannelConverter());
		this.channelId = channelId;
		this.api = api;
	}

	@Override
	protected Call<OtherChannelsHolder> createNextCall() {
		// Only the first call goes out. Once a holder has been parsed this returns null, so there
		// is never a second page.
		if (lastHolder == null) {
			return api.getOtherChannels(channelId, "HLS,MP4");
		}
		return null;
	}

	@Override
	protected List<Channel> parseResponse(OtherChannelsHolder lastHolder) {
		this.lastHolder = lastHolder;
		return lastHolder.otherChannels;
	}

	@Override
	protected void reset() {
		// Clearing the holder lets a reload issue the request again.
		lastHolder = null;
	}
}
