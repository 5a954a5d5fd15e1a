/*
 * Loads a channel's upcoming events from VelbedexApiService. The first page is requested by
 * channel id, size fifty and page 1, and later pages follow the next link carried by the previous
 * pager.
 */
package tv.velbedex.list.internal.loader;

import java.util.List;

import retrofit2.Call;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.UpcomingEvent;
import tv.velbedex.api.data.UpcomingEventPager;
import tv.velbedex.list.internal.converter.UpcomingEventConverter;
import tv.velbedex.list.internal.loader.impl.ListLoaderImpl;

public class ChannelEventsLoader extends ListLoaderImpl<UpcomingEvent, UpcomingEventPager> {
	private static final int PAGE_SIZE = 50;
	final long channelId;
	final VelbedexApiService api;
	/**
	 * Set only in parseResponse. While it is null, createNextCall asks for the first page again.
	 */
	private UpcomingEventPager lastPager;

	public ChannelEventsLoader(long channelId, VelbedexApiService api) {
		super(new UpcomingEventConverter());
		this.channelId = channelId;
		this.api = api;
	}

	@Override
	protected Call<UpcomingEventPager> createNextCall() {
		if (lastPager == null) {
			return api.getUpcomingEventsOfChannel(channelId, PAGE_SIZE, 1L);
		}
		// Returns null once the last parsed pager has no next link.
		return (lastPager != null && lastPager.paging.next != null) ?
			api.getUpcomingEventsOfChannelPaginate(lastPager.paging.next.toString()) : null;
	}

	@Override
	protected List<UpcomingEvent> parseResponse(UpcomingEventPager lastPager) {
		this.lastPager = lastPager;
		return lastPager.events;
	}

	@Override
	protected void reset() {
		lastPager = null;
	}
}
