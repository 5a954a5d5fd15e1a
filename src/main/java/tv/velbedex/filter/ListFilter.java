/*
 * Immutable holder for the inputs of a list query: a navigation item, an optional type set, an
 * optional search phrase and an optional user. Only the navigation item is checked on
 * construction; ListQueryConverter enforces the rules that depend on the item. Equality and
 * hashing cover all four fields, so two filters with the same contents are interchangeable.
 */
package tv.velbedex.filter;

import java.io.Serializable;
import java.util.EnumSet;

import javax.annotation.Nullable;

import quince.Verify;

import tv.velbedex.ve.remoteservice.data.RemoteUser;

class ListFilter implements Serializable {

    public final ContentNavigationItem contentNavigationItem;

    /**
     * Only used if the contentNavigationItem is a category.
     * This filter is not displayed for 'followed' and 'subscribed' items.
     */
    @Nullable
    public final EnumSet<TypeFilter> typeFilter;

    @Nullable
    public final String searchQuery;
    /**
     * Needed for user specific items like 'followed'.
     */
    @Nullable
    public final RemoteUser user;

    /**
     * Constructor for search in all categories
     *
     * @param searchQuery the search phrase
     * @param user        we need a logged in user for filter like followed
     */
    public ListFilter(String searchQuery, EnumSet<TypeFilter> typeFilter, @Nullable RemoteUser user) {
        // Fixes the item to all and rejects a null type set, since ListQueryConverter requires a
        // non-empty set for category items.
        this(ContentNavigationItem.all, searchQuery, Verify.verifyNotNull(typeFilter, "TypeFilter can not be null if category is used"), user);
    }


    public ListFilter(ContentNavigationItem contentNavigationItem, @Nullable String searchQuery, @Nullable EnumSet<TypeFilter> typeFilter, @Nullable RemoteUser user) {
        // The other three fields may be null; whether a null is allowed depends on the item and is
        // checked only at conversion.
        this.contentNavigationItem = Verify.verifyNotNull(contentNavigationItem, "Category can not be null");
        this.typeFilter = typeFilter;
        this.searchQuery = searchQuery;
        this.user = user;
    }


    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ListFilter that = (ListFilter) o;

        // Enum constants are compared by identity; for each nullable field below, two nulls count
        // as equal.
        if (contentNavigationItem != that.contentNavigationItem) return false;
        if (typeFilter != null ? !typeFilter.equals(that.typeFilter) : that.typeFilter != null)
            return false;
        if (searchQuery != null ? !searchQuery.equals(that.searchQuery) : that.searchQuery != null)
            return false;
        return user != null ? user.equals(that.user) : that.user == null;

    }

    @Override
    public int hashCode() {
        // Each field is folded in with the multiplier 31, and a null field adds 0.
        int result = contentNavigationItem.hashCode();
        result = 31 * result + (typeFilter != null ? typeFilter.hashCode() : 0);
        result = 31 * result + (searchQuery != null ? searchQuery.hashCode() : 0);
        result = 31 * result + (user != null ? user.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ListFilter{" +
                "contentNavigationItem=" + contentNavigationItem +
                ", typeFilter=" + typeFilter +
                ", searchQuery='" + searchQuery + '\'' +
                ", user=" + user +
                '}';
    }
}
