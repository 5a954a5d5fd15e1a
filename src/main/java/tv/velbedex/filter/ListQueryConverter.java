/*
 * Maps a ListFilter onto a ListParam through its builder. Category items need a non-empty type
 * set, which becomes the first three item-type flags, and they also carry their category name and
 * the search query. followed and subscribed_events need a user and become a favorites query scoped
 * to that user's session. The type set and search query are not used for those two items. Any
 * other item throws.
 */
package tv.velbedex.filter;

import java.util.EnumSet;
import java.util.Locale;

import javax.annotation.Nullable;

import quince.Function;
import quince.Verify;

import tv.velbedex.list.api.ListParam;

/**
 * Converts {@link ListFilter} objects into {@link ListParam}
 */
final class ListQueryConverter implements Function<ListFilter, ListParam> {

    @Nullable
    @Override
    public final ListParam apply(ListFilter listFilter) {
        Verify.verifyNotNull(listFilter, "listFilter can not be null at this point");
        ListParam.Builder queryParamBuilder = new ListParam.Builder();

        if (listFilter.contentNavigationItem.isCategory) {
            // Fails on a null or empty set instead of querying with no item type at all.
            Verify.verify(listFilter.typeFilter != null && !listFilter.typeFilter.isEmpty(), "No typeFilter selected for category");
            // The flags follow the set: the default {LiveChannel, Recorded} gives (true, false,
            // true, false); the fourth flag is only ever set by subscribed_events.
            queryParamBuilder.setItemTypes(hasLiveChannels(listFilter.typeFilter), hasOffAirChannels(listFilter.typeFilter), hasVideos(listFilter.typeFilter), false);
            // realName turns the constant into the endpoint name, for example how_to into
            // "how-to".
            queryParamBuilder.setCategory(listFilter.contentNavigationItem.realName());
            queryParamBuilder.setSearchQuery(listFilter.searchQuery);
        } else {
            // Both user-specific items read sessionId and userName from this user.
            Verify.verifyNotNull(listFilter.user, "User needed for favorite filter");
            switch (listFilter.contentNavigationItem) {
                case followed:
                    queryParamBuilder.setFavoritesFilter(true);
                    queryParamBuilder.setItemTypes(true, true, false, false);
                    queryParamBuilder.setSessionScopeFilter(listFilter.user.sessionId, listFilter.user.userName);
                    break;
                case subscribed_events:
                    queryParamBuilder.setFavoritesFilter(true);
                    queryParamBuilder.setItemTypes(false, false, false, true);
                    queryParamBuilder.setSessionScopeFilter(listFilter.user.sessionId, listFilter.user.userName);
                    break;
                default:
                    // Only followed and subscribed_events have isCategory false, so this branch is
                    // reached only if another non-category item is added.
                    throw new UnsupportedOperationException(String.format(Locale.US, "ContentNavigationItem: %s is not supported!", listFilter.contentNavigationItem));
            }
        }

        return queryParamBuilder.build();
    }

    private boolean hasLiveChannels(EnumSet<TypeFilter> typeFilter) {
        return typeFilter.contains(TypeFilter.LiveChannel);
    }

    private boolean hasOffAirChannels(EnumSet<TypeFilter> typeFilter) {
        return typeFilter.contains(TypeFilter.OffAirChannel);
    }

    private boolean hasVideos(EnumSet<TypeFilter> typeFilter) {
        return typeFilter.contains(TypeFilter.Recorded);
    }

}
