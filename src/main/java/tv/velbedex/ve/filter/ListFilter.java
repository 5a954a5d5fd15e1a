/*
 * Value object holding the inputs for one list query: a navigation item, an optional type filter,
 * an optional search query and an optional user. The three-argument constructor fixes the item to
 * all and requires a type filter. The full constructor rejects only a null navigation item. equals
 * and hashCode use all four fields with null-aware checks, so two filters are equal only when
 * every field matches.
 */
package tv.velbedex.ve.filter;

import java.io.Serializable;
import java.util.EnumSet;

import javax.annotation.Nullable;

import quince.Verify;

import tv.velbedex.ve.remoteservice.data.RemoteUser;

class ListFilter implements Serializable {
    public final ContentNavigationItem contentNavigationItem;
    /**
     * May be null only for non-category items; ListQueryConverter requires a non-empty set
     * whenever the item is a category.
     */
    public final @Nullable EnumSet<TypeFilter> typeFilter;
    public final @Nullable
    String searchQuery;
    /**
     * Required by the converter for followed and subscribed_events, whose queries are scoped to
     * this user's session.
     */
    public final @Nullable RemoteUser user;

    public ListFilter(String searchQuery, EnumSet<TypeFilter> typeFilter, @Nullable RemoteUser user) {
        this(ContentNavigationItem.all, searchQuery, Verify.verifyNotNull(typeFilter, "TypeFilter can not be null if category is used"), user);
    }

    public ListFilter(ContentNavigationItem contentNavigationItem, @Nullable String searchQuery, @Nullable EnumSet<TypeFilter> typeFilter,
            @Nullable RemoteUser user) {
        this.contentNavigationItem = Verify.verifyNotNull(contentNavigationItem, "Category can not be null");
        // The set is kept by reference, so later changes to the caller's EnumSet are visible
        // through this field.
        this.typeFilter = typeFilter;
        this.searchQuery = searchQuery;
        this.user = user;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ListFilter that = (ListFilter) o;

        if (contentNavigationItem != that.contentNavigationItem) {
            return false;
        }
        if (typeFilter != null ? !typeFilter.equals(that.typeFilter) : that.typeFilter != null) {
            return false;
        }
        if (searchQuery != null ? !searchQuery.equals(that.searchQuery) : that.searchQuery != null) {
            return false;
        }
        return !(user != null ? !user.equals(that.user) : that.user != null);
    }

    @Override
    public int hashCode() {
        int result = contentNavigationItem.hashCode();
        // Null fields contribute 0 to the 31-multiplier hash, matching equals, which treats two
        // nulls as equal.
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
