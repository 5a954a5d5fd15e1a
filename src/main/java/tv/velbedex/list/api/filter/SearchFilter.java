/*
 * A list filter carrying a free-text search query. The query must not be null, and two filters are
 * equal when their queries are equal strings, matching the hash code.
 */
package tv.velbedex.list.api.filter;

import javax.annotation.Nullable;

import quince.Verify;

import tv.velbedex.list.api.ListParam;

public final class SearchFilter implements ListParam.FilterParam {
	public final String searchQuery;

	public SearchFilter(String searchQuery) {
		// Fails on a null query, which lets equals and hashCode use the field directly.
		this.searchQuery = Verify.verifyNotNull(searchQuery);
	}

	@Override
	public final boolean equals(@Nullable Object o) {
		boolean result;
		if (this == o) result = true;
		else if (o == null || getClass() != o.getClass()) result = false;
		else {
			SearchFilter that = (SearchFilter) o;
			result = searchQuery.equals(that.searchQuery);
		}
		return result;
	}

	@Override
	public final int hashCode() {
		return searchQuery.hashCode();
	}

	@Override
	public final String toString() {
		return "SearchFilter{" +
				"searchQuery='" + searchQuery + '\'' +
				'}';
	}
}
