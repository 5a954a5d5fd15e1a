package tv.velbedex.utils;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;

import java.util.EnumSet;

import tv.velbedex.velbedex.provider.VelbedexSuggestionProvider;

/**
 * Reads a search request: the query and the kinds of content to search, which the starting screen
 * puts as an EnumSet into the APP_DATA bundle.
 */
public class Search {

	/**
	 * The APP_DATA key of the content set, as the screens that start a search write it.
	 */
	private static final String CONTENT_TO_SEARCH_KEY = "SearchOnlyUpcomingItems";

	public enum ContentToSearch {
		Live, Recent, Upcoming
	}

	public static class SearchInfo {
		private final String searchTag;
		private final EnumSet<ContentToSearch> contentToSearch;

		SearchInfo(String searchTag, EnumSet<ContentToSearch> contentToSearch) {
			this.searchTag = searchTag;
			this.contentToSearch = contentToSearch;
		}

		public String getSearchTag() {
			return searchTag;
		}

		public EnumSet<ContentToSearch> getContentToSearch() {
			return contentToSearch;
		}
	}

	private Search() { }

	/**
	 * A request without a content set searches all kinds of content. A non-empty query is saved
	 * for the recent-search suggestions.
	 */
	@SuppressWarnings("unchecked")
	public static SearchInfo extractInfo(Context context, Intent intent) {
		final String query = intent.getStringExtra(SearchManager.QUERY);
		EnumSet<ContentToSearch> contentToSearch = null;
		final Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
		if (appData != null) {
			contentToSearch = (EnumSet<ContentToSearch>) appData.getSerializable(CONTENT_TO_SEARCH_KEY);
		}
		if (contentToSearch == null) {
			contentToSearch = EnumSet.allOf(ContentToSearch.class);
		}
		if (query != null && query.length() > 0) {
			new SearchRecentSuggestions(context, VelbedexSuggestionProvider.AUTHORITY, VelbedexSuggestionProvider.MODE)
					.saveRecentQuery(query, null);
		}
		return new SearchInfo(query, contentToSearch);
	}
}
