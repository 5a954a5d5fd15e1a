/*
 * Loads a channel's videos in pages of fifty, asking for "HLS,MP4" on the first request and then
 * following each pager's next link until none is given.
 */
package tv.velbedex.list.internal.loader;

import java.util.List;

import retrofit2.Call;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.Video;
import tv.velbedex.api.data.VideoPager;
import tv.velbedex.list.internal.converter.VideoConverter;
import tv.velbedex.list.internal.loader.impl.ListLoaderImpl;

public class ChannelVideosLoader extends ListLoaderImpl<Video, VideoPager> {
	private static final int PAGE_SIZE = 50;
	final long channelId;
	private final VelbedexApiService api;
	/**
	 * Pager from the last parsed response. reset clears it, so paging restarts at page 1.
	 */
	private VideoPager lastPager;

	public ChannelVideosLoader(long channelId, VelbedexApiService api) {
		super(new VideoConverter());
		this.channelId = channelId;
		this.api = api;
	}

	@Override
	protected Call<VideoPager> createNextCall() {
		if (lastPager == null) {
			return api.getVideosOfChannel(channelId, PAGE_SIZE, 1L, "HLS,MP4");
		}
		// A null result here means there is no further page to fetch.
		return (lastPager != null && lastPager.paging.next != null) ?
			api.getVideosOfChannelPaginate(lastPager.paging.next.toString()) : null;
	}

	@Override
	protected List<Video> parseResponse(VideoPager lastPager) {
		this.lastPager = lastPager;
		return lastPager.videos;
	}

	@Override
	protected void reset() {
		lastPager = null;
	}
}
