/*
 * Pages through a broadcast search on RgwClient, fifty results per request, filtered by category,
 * an optional search query and whether offline entries are included. Each response's channels list
 * is handed back for GwChannelConverter.
 */
package tv.velbedex.list.internal.loader;

import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;

import tv.velbedex.list.internal.converter.GwChannelConverter;
import tv.velbedex.list.internal.data.GwChannel;
import tv.velbedex.list.internal.data.SearchBroadcastResponse;
import tv.velbedex.list.internal.loader.impl.ListLoaderImpl;
import tv.velbedex.list.internal.rgw.RgwClient;

public class AllChannelsLoader extends ListLoaderImpl<GwChannel, SearchBroadcastResponse> {
	private static final int PAGE_SIZE = 50;
	private static final Logger logger = LoggerFactory.getLogger(AllChannelsLoader.class);

	private final RgwClient rgwClient;
	final String category;
	@Nullable
	final String searchQuery;
	final boolean includeOffline;
	/**
	 * Next 1-based page to request. It advances when a call is built, not when its response
	 * arrives.
	 */
	private int loadedPages = 1;

	public AllChannelsLoader(RgwClient rgwClient,
							 String category,
							 @Nullable
							 String searchQuery,
							 boolean includeOffline) {
		super(new GwChannelConverter());
		this.rgwClient = rgwClient;
		this.category = category;
		this.searchQuery = searchQuery;
		this.includeOffline = includeOffline;
	}

	@Override
	protected Call<SearchBroadcastResponse> createNextCall() {
		Call<SearchBroadcastResponse> call =
			rgwClient.searchBroadcast(loadedPages, PAGE_SIZE,
				category, searchQuery, includeOffline);
		loadedPages++;
		return call;
	}

	@Override
	protected List<GwChannel> parseResponse(SearchBroadcastResponse response) {
		return response.channels;
	}

	@Override
	protected void reset() {
		loadedPages = 1;
	}

}
