/*
 * A list filter scoped to one channel id. Equality compares only the id and requires the same
 * class, so two filters for the same channel are interchangeable as keys.
 */
package tv.velbedex.list.api.filter;

import javax.annotation.Nullable;

import tv.velbedex.list.api.ListParam;

public final class ChannelScopeFilter implements ListParam.FilterParam {
	public final long channelId;

	public ChannelScopeFilter(long channelId) {
		this.channelId = channelId;
	}

	@Override
	public final boolean equals(@Nullable Object o) {
		boolean result;
		if (this == o) result =true;
		else if (o == null || getClass() != o.getClass()) result = false;
		else {
			ChannelScopeFilter that = (ChannelScopeFilter) o;
			result = channelId == that.channelId;
		}
		return result;
	}

	@Override
	public final int hashCode() {
		// Folds the high 32 bits into the low ones, e.g. channelId 4294967297 (0x100000001) gives
		// 0x100000001 ^ 1 = 0x100000000, which truncates to 0.
		return (int) (channelId ^ (channelId >>> 32));
	}

	@Override
	public final String toString() {
		return "ChannelScopeFilter{" +
				"channelId=" + channelId +
				'}';
	}
}
