/*
 * Base for the list query settings sent by each list type: filter, search text, category, order
 * and paging. The type parameter ties each subclass to its own ListOrder enum. Subclasses report
 * their list kind through getType and extend equals, hashCode and toStringHelper with their own
 * fields.
 */
package tv.velbedex.library.player.data.searchparams;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.library.player.data.ListOrder;

@SuppressWarnings("serial")
public abstract class SearchParameters<E extends Enum<E> & ListOrder> implements Serializable {

	public FilterType filter = FilterType.All;
	public String searchText;
	/**
	 * Shared default, so a new query covers the "all" category.
	 */
	public BaseCategory category = BaseCategory.DEFAULT_CATEGORY;
	/**
	 * Protected so subclasses can seed a default order in their initializers.
	 */
	protected E order;
	/**
	 * pageIndex and pageSize are left out of equals and hashCode, so two queries that differ only
	 * in paging count as equal, though toString shows both.
	 */
	public int pageIndex;
	public int pageSize;

	public abstract Type getType();
	
	/**
	 * Get the current order
	 */
	public E getOrder() {
		return order;
	}

	/**
	 * Set the order
	 */
	public void setOrder(E order) {
		this.order = order;
	}

	/**
	 * Copies only filter, searchText and category; order, paging and any subclass fields such as
	 * channelId keep their current values.
	 */
	public void update(SearchParameters<E> searchParameter) {
		filter = searchParameter.filter;
		searchText = searchParameter.searchText;
		category = searchParameter.category;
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
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison means parameters of two different subclasses are never equal,
		// even with identical shared fields.
		if (getClass() != obj.getClass())
			return false;
		SearchParameters<?> other = (SearchParameters<?>) obj;
		if (category == null) {
			if (other.category != null)
				return false;
		} else if (!category.equals(other.category))
			return false;
		// The filter is compared by reference, not with equals.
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
	 * Subclasses call this and append their own fields, so toString itself needs no override. It
	 * also calls the abstract getType.
	 */
	protected MoreObjects.ToStringHelper toStringHelper() {
		MoreObjects.ToStringHelper result = MoreObjects.toStringHelper(this);
		result.add("filter", filter)
				.add("searchText", searchText)
				.add("category", category)
				.add("order", order)
				.add("type", getType())
				.add("pageIndex", pageIndex)
				.add("pageSize", pageSize);
		return result;
	}
	
	public enum Type {
		Broadcast,
		Upcoming,
		Recorded,
		FollowedBroadcast,
		FollowedUpcoming,
		MyVideos
	}
}
