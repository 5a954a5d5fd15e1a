/*
 * A list filter that marks a request to include favorites, with no settings of its own.
 */
package tv.velbedex.list.api.filter;

import javax.annotation.Nullable;

import tv.velbedex.list.api.ListParam;

public final class FavoriteFilter implements ListParam.FilterParam {
	/**
	 * Always true, so every FavoriteFilter equals every other and all hash to 1.
	 */
	public final boolean includeFavorites = true;

	@Override
	public final boolean equals(@Nullable Object o) {
		boolean result;
		if (this == o) result = true;
		else if (o == null || getClass() != o.getClass()) result = false;
		else {
			FavoriteFilter that = (FavoriteFilter) o;
			result = includeFavorites == that.includeFavorites;
		}
		return result;
	}

	@Override
	public final int hashCode() {
		return (includeFavorites ? 1 : 0);
	}
}
