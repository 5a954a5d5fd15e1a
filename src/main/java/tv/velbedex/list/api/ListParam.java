/*
 * Holds list filters, at most one per filter class, assembled through Builder. Equality and hash
 * come from the filter map alone, so params with equal filters are interchangeable as map keys, as
 * ListApi does when sharing loaders. get looks a filter up by its class and returns null when that
 * kind was not set.
 */
package tv.velbedex.list.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import quince.Strings;
import quince.UnmodifiableMap;
import quince.Verify;

import tv.velbedex.list.api.filter.CategoryFilter;
import tv.velbedex.list.api.filter.ChannelScopeFilter;
import tv.velbedex.list.api.filter.FavoriteFilter;
import tv.velbedex.list.api.filter.ItemTypes;
import tv.velbedex.list.api.filter.SearchFilter;
import tv.velbedex.list.api.filter.SessionScopeFilter;
import tv.velbedex.list.api.filter.UserScopeFilter;

public final class ListParam
        implements Serializable {

    /**
     * Keyed by each filter's own class, the key Builder uses, so get must be passed that exact
     * class.
     */
    private final Map<Class<? extends FilterParam>, ? extends FilterParam> filters;

    private ListParam(Map<Class<? extends FilterParam>, ? extends FilterParam> filters) {
        this.filters = Verify.verifyNotNull(filters);
    }

    public final @Nullable
    <T extends FilterParam> T get(Class<T> type) {
        return (T) filters.get(type);
    }

    @Override
    public final boolean equals(@Nullable Object other) {
        if (this == other) {
            return true;
        } else if (other == null || getClass() != other.getClass()) {
            return false;
        } else {
            ListParam that = (ListParam) other;
            return (this.filters.equals(that.filters));
        }
    }

    @Override
    public final int hashCode() {
        return filters.hashCode();
    }

    @Override
    public final String toString() {
        return "ListParam" + "{"
                + "filters=" + filters + "}";
    }

    public static class Builder {

        /**
         * One shared instance, so every param with favorites on holds the same object and map
         * equality holds whatever FavoriteFilter's own equals does.
         */
        protected static final FavoriteFilter FAVORITE_FILTER = new FavoriteFilter();

        /**
         * Each setter overwrites the entry for its class, so the last call for a kind wins.
         */
        protected Map<Class<? extends FilterParam>, FilterParam> mapBuilder = new HashMap<>();

        public final Builder setItemTypes(boolean shows, boolean webTvChannels, boolean catches, boolean recordings) {
            mapBuilder.put(ItemTypes.class, new ItemTypes(shows, webTvChannels, catches, recordings));
            return this;
        }

        public final Builder setCategory(@Nullable String category) {
            // Empty and null both remove the filter; e.g. setCategory("") after
            // setCategory("news") leaves no category.
            String categoryNonEmptyOrNull = Strings.emptyToNull(category);
            if (categoryNonEmptyOrNull != null) {
                mapBuilder.put(CategoryFilter.class, new CategoryFilter(categoryNonEmptyOrNull));
            } else {
                mapBuilder.remove(CategoryFilter.class);
            }
            return this;
        }

        public final Builder setSearchQuery(@Nullable String query) {
            String queryNonEmptyOrNull = Strings.emptyToNull(query);
            if (queryNonEmptyOrNull != null) {
                mapBuilder.put(SearchFilter.class, new SearchFilter(queryNonEmptyOrNull));
            } else {
                mapBuilder.remove(SearchFilter.class);
            }
            return this;
        }

        public final Builder setFavoritesFilter(boolean favorites) {
            if (favorites) {
                mapBuilder.put(FavoriteFilter.class, FAVORITE_FILTER);
            } else {
                mapBuilder.remove(FavoriteFilter.class);
            }
            return this;
        }

        /**
         * Channel, user and session filters have no removal path once set on a builder.
         */
        public final Builder setChannelScopeFilter(long channelId) {
            mapBuilder.put(ChannelScopeFilter.class, new ChannelScopeFilter(channelId));
            return this;
        }

        public final Builder setUserScopeFilter(long userId) {
            mapBuilder.put(UserScopeFilter.class, new UserScopeFilter(userId));
            return this;
        }

        public final Builder setSessionScopeFilter(String sessionId, String rgwHost) {
            // Passed through emptyToNull first, so an empty id or host meets the same check as
            // null.
            Verify.verifyNotNull(Strings.emptyToNull(sessionId));
            Verify.verifyNotNull(Strings.emptyToNull(rgwHost));
            mapBuilder.put(SessionScopeFilter.class, new SessionScopeFilter(sessionId, rgwHost));
            return this;
        }

        public final ListParam build() {
            return new ListParam(UnmodifiableMap.copyOf(mapBuilder));
        }
    }

    /**
     * Marker for filter values; extends Serializable so a ListParam holding them can be
     * serialized.
     */
    public interface FilterParam
            extends Serializable {

    }
}
