/*
 * Pages through a search of recorded videos on RgwClient, fifty per request, by category and
 * optional query. Unlike the channel and media searches it sends no offline flag. The recordeds
 * list of each response feeds GwVideoConverter.
 */
package tv.velbedex.list.internal.loader;

import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;

import tv.velbedex.list.internal.converter.GwVideoConverter;
import tv.velbedex.list.internal.data.GwVideo;
import tv.velbedex.list.internal.data.SearchRecordedResponse;
import tv.velbedex.list.internal.loader.impl.ListLoaderImpl;
import tv.velbedex.list.internal.rgw.RgwClient;

public class AllVideosLoader extends ListLoaderImpl<GwVideo, SearchRecordedResponse> {
	private static final int PAGE_SIZE = 50;
	private static final Logger logger = LoggerFactory.getLogger(AllVideosLoader.class);

	private final RgwClient rgwClient;
	final String category;
	@Nullable
	final String searchQuery;
	/**
	 * 1-based page for the next request. reset returns it to 1, so a reload starts from the first
	 * page.
	 */
	private int loadedPages = 1;

	public AllVideosLoader(RgwClient rgwClient, String category, @Nullable String searchQuery) {
		super(new GwVideoConverter());
		this.rgwClient = rgwClient;
		this.category = category;
		this.searchQuery = searchQuery;
	}

	@Override
	protected Call<SearchRecordedResponse> createNextCall() {
		Call<SearchRecordedResponse> call =
			rgwClient.searchRecorded(loadedPages, PAGE_SIZE, category, searchQuery);
		loadedPages++;
		return call;
	}

	@Override
	protected List<GwVideo> parseResponse(SearchRecordedResponse response) {
		return response.recordeds;
	}

	@Override
	protected void reset() {
		loadedPages = 1;
	}

}
