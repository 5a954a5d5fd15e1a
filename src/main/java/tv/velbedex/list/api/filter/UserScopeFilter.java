/*
 * A list filter scoped to one user id. Equality compares only the id within the same class, and
 * the hash code folds the 64-bit id into 32 bits.
 */
package tv.velbedex.list.api.filter;

import javax.annotation.Nullable;

import tv.velbedex.list.api.ListParam;

public final class UserScopeFilter implements ListParam.FilterParam {
	public final long userId;

	public UserScopeFilter(long userId) {
		this.userId = userId;
	}

	@Override
	public final boolean equals(@Nullable Object o) {
		boolean result;
		if (this == o) result = true;
		else if (o == null || getClass() != o.getClass()) result = false;
		else {
			UserScopeFilter that = (UserScopeFilter) o;
			result = userId == that.userId;
		}
		return result;
	}

	@Override
	public final int hashCode() {
		// Same folding as Long.hashCode: the upper half is XORed into the lower half before the
		// cast truncates.
		return (int) (userId ^ (userId >>> 32));
	}

	@Override
	public final String toString() {
		return "UserScopeFilter{" +
				"userId=" + userId +
				'}';
	}
}
