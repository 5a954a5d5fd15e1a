/*
 * A list filter that matches on a single category string. Equality requires the exact same class
 * and an equal category, and the hash code is the category's own hash, so equal filters work as
 * map or set keys.
 */
package tv.velbedex.list.api.filter;

import javax.annotation.Nullable;

import quince.Verify;

import tv.velbedex.list.api.ListParam;

public final class CategoryFilter implements ListParam.FilterParam {
	public final String category;

	public CategoryFilter(String category) {
		// The constructor fails on a null category, so equals and hashCode can read the field
		// without null checks.
		this.category = Verify.verifyNotNull(category, "Category can not be null!");
	}

	@Override
	public final boolean equals(@Nullable Object o) {
		boolean result;
		if (this == o) result = true;
		else if (o == null || getClass() != o.getClass()) result = false;
		else {
			CategoryFilter that = (CategoryFilter) o;
			result = category.equals(that.category);
		}
		return result;
	}

	@Override
	public final int hashCode() {
		return category.hashCode();
	}

	@Override
	public final String toString() {
		return "CategoryFilter{" +
				"category='" + category + '\'' +
				'}';
	}
}
