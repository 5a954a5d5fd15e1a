/*
 * Pages through a media search on RgwClient in pages of fifty, sending the same category, optional
 * query and offline flag with each request. Each response's medias list is returned for
 * GwMediaConverter.
 */
package tv.velbedex.list.internal.loader;

import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Verify;

import retrofit2.Call;

import tv.velbedex.list.internal.converter.GwMediaConverter;
import tv.velbedex.list.internal.data.GwMedia;
import tv.velbedex.list.internal.data.SearchMediaResponse;
import tv.velbedex.list.internal.loader.impl.ListLoaderImpl;
import tv.velbedex.list.internal.rgw.RgwClient;

public class AllMediaLoader extends ListLoaderImpl<GwMedia, SearchMediaResponse> {
	private static final int PAGE_SIZE = 50;
	private static final Logger logger = LoggerFactory.getLogger(AllMediaLoader.class);

	private final RgwClient rgwClient;
	final String category;
	@Nullable
	final String searchQuery;
	final boolean includeOffline;
	private int loadedPages = 1;

	public AllMediaLoader(RgwClient rgwClient,
						  String category,
						  @Nullable
						  String searchQuery,
						  boolean includeOffline) {
		super(new GwMediaConverter());
		this.rgwClient = rgwClient;
		// category goes through Verify.verifyNotNull before it is stored, while searchQuery is
		// stored unchecked and may be null.
		this.category = Verify.verifyNotNull(category);
		this.searchQuery = searchQuery;
		this.includeOffline = includeOffline;
	}

	@Override
	protected Call<SearchMediaResponse> createNextCall() {
		Call<SearchMediaResponse> call =
			rgwClient.searchMedia(loadedPages, PAGE_SIZE,
				category, searchQuery, includeOffline);
		loadedPages++;
		return call;
	}

	@Override
	protected List<GwMedia> parseResponse(SearchMediaResponse response) {
		return response.medias;
	}

	@Override
	protected void reset() {
		loadedPages = 1;
	}
}
