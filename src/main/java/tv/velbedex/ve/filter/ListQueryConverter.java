/*
 * Turns a ListFilter into a ListParam through ListParam.Builder. For category items it maps the
 * chosen types onto item-type flags and sends the category name and search query. The two
 * non-category items instead enable the favorites filter, use fixed item types and scope the query
 * to the user's session. Invalid input fails through Verify or an UnsupportedOperationException
 * before build is reached.
 */
package tv.velbedex.ve.filter;

import java.util.EnumSet;
import java.util.Locale;

import javax.annotation.Nullable;

import quince.Function;
import quince.Verify;

import tv.velbedex.list.api.ListParam;

final class ListQueryConverter implements Function<ListFilter, ListParam> {

    @Override
    public final @Nullable ListParam apply(ListFilter listFilter) {
        Verify.verifyNotNull(listFilter, "listFilter can not be null at this point");
        ListParam.Builder builder = new ListParam.Builder();
        if (listFilter.contentNavigationItem.isCategory) {
            // A category needs at least one type selected; a null or empty set fails here.
            Verify.verify(listFilter.typeFilter != null && !listFilter.typeFilter.isEmpty(), "No typeFilter selected for category");

            // The flags follow LiveChannel, OffAirChannel and Recorded, and the fourth is always
            // false for categories. For example {LiveChannel, Recorded} gives true, false, true,
            // false.
            builder.setItemTypes(
                    hasLiveChannels(listFilter.typeFilter),
                    hasOffAirChannels(listFilter.typeFilter),
                    hasVideos(listFilter.typeFilter),
                    false
            );

            // Sends the hyphenated form, e.g. how_to becomes "how-to".
            builder.setCategory(listFilter.contentNavigationItem.realName());
            builder.setSearchQuery(listFilter.searchQuery);
        } else {
            // Non-category items need a logged-in user, whose session id and user name scope the
            // query.
            Verify.verifyNotNull(listFilter.user, "User needed for favorite filter");
            switch (listFilter.contentNavigationItem) {
                case followed:
                    builder.setFavoritesFilter(true);
                    // followed turns on the first two item-type flags; subscribed_events below
                    // turns on only the fourth.
                    builder.setItemTypes(true, true, false, false);
                    builder.setSessionScopeFilter(listFilter.user.sessionId, listFilter.user.userName);
                    break;
                case subscribed_events:
                    builder.setFavoritesFilter(true);
                    builder.setItemTypes(false, false, false, true);
                    builder.setSessionScopeFilter(listFilter.user.sessionId, listFilter.user.userName);
                    break;
                // Reached only by a non-category constant that has no case here.
                default:
                    throw new UnsupportedOperationException(String.format(Locale.US,
                            "ContentNavigationItem: %s is not supported!", listFilter.contentNavigationItem));
            }
        }
        return builder.build();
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
