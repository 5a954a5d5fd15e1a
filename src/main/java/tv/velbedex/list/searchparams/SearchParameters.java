/*
 * Holds the shared filters of a list query, typed by the ListOrder enum its subclass sorts with,
 * while getType names which list the subclass asks for. Equality and hashing cover category,
 * filter, order and search text but not the page fields, so the same query on page 0 and page 5
 * compares equal. Subclasses extend toStringHelper and the equality methods to add their own
 * fields.
 */
package tv.velbedex.list.searchparams;

import java.io.Serializable;

import quince.MoreObjects;

import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.library.player.data.ListOrder;

/**
 * Parameters of a list search.
 * 
 * 
 */
public abstract class SearchParameters<E extends Enum<E> & ListOrder> implements Serializable {

    public enum Type {
        Broadcast, Upcoming, Recorded, FollowedBroadcast, FollowedUpcoming, MyVideos
    }

    public FilterType filter = FilterType.All;
    public String searchText;

    public BaseCategory category = BaseCategory.DEFAULT_CATEGORY;
    /**
     * Protected so subclass constructors can set a default order and subclasses can replace the
     * getter.
     */
    protected E order;
    public E getOrder() {
        return order;
    }
    public void setOrder(E order) {
        this.order = order;
    }
    public int pageIndex;
    public int pageSize;

    public abstract Type getType();

    /**
     * Copies only the filters; the order, pageIndex and pageSize of this object stay as they were.
     */
    public void update(SearchParameters<E> newParams) {
        filter = newParams.filter;
        searchText = newParams.searchText;
        category = newParams.category;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((category == null) ? 0 : category.hashCode());
        result = prime * result + ((filter == null) ? 0 : filter.hashCode());
        result = prime * result + ((order == null) ? 0 : order.hashCode());
        result = prime * result + ((searchText == null) ? 0 : searchText.hashCode());
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so live and followed-broadcast parameters with identical fields are
        // unequal even though both use ListOrder.Live.
        if (getClass() != obj.getClass())
            return false;
        SearchParameters<E> other = (SearchParameters<E>) obj;
        if (category == null) {
            if (other.category != null)
                return false;
        } else if (!category.equals(other.category))
            return false;
        if (filter != other.filter)
            return false;
        if (order == null) {
            if (other.order != null)
                return false;
        } else if (!order.equals(other.order))
            return false;
        if (searchText == null) {
            if (other.searchText != null)
                return false;
        } else if (!searchText.equals(other.searchText))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return toStringHelper().toString();
    }
    
    /**
     * Subclasses call this and append their fields, so toString shows them without being
     * overridden again.
     */
    protected MoreObjects.ToStringHelper toStringHelper() {
        return MoreObjects.toStringHelper(this).add("filter", filter).add("searchText", searchText).add("category", category)
                .add("order", order).add("type", getType()).add("pageIndex", pageIndex).add("pageSize", pageSize);
    }
}
