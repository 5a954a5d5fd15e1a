/*
 * A list filter choosing which item kinds to include: live, offline, video and event. The four
 * flags fully define the value, so equality compares each flag and the hash code combines them in
 * a fixed order.
 */
package tv.velbedex.list.api.filter;

import javax.annotation.Nullable;

import tv.velbedex.list.api.ListParam;

public final class ItemTypes implements ListParam.FilterParam {
	public final boolean includeLive;
	public final boolean includeOffline;
	public final boolean includeVideo;
	public final boolean includeEvent;

	public ItemTypes(boolean includeLive, boolean includeOffline, boolean includeVideo, boolean includeEvent) {
		this.includeLive = includeLive;
		this.includeOffline = includeOffline;
		this.includeVideo = includeVideo;
		this.includeEvent = includeEvent;
	}

	@Override
	public final boolean equals(@Nullable Object o) {
		boolean result;
		if (this == o) result = true;
		else if (o == null || getClass() != o.getClass()) result = false;
		else {
			ItemTypes itemTypes = (ItemTypes) o;
			// Flags are checked in declaration order and the first mismatch decides the result;
			// all four must match for true.
			if (includeLive != itemTypes.includeLive) result = false;
			else if (includeOffline != itemTypes.includeOffline) result = false;
			else if (includeVideo != itemTypes.includeVideo) result = false;
			else if (includeEvent != itemTypes.includeEvent) result = false;
			else result = true;
		}
		return result;
	}

	@Override
	public final int hashCode() {
		// Each flag contributes 0 or 1 and is mixed in with the usual factor of 31; with all four
		// true this gives 1, then 32, then 993, then 30784.
		int result = (includeLive ? 1 : 0);
		result = 31 * result + (includeOffline ? 1 : 0);
		result = 31 * result + (includeVideo ? 1 : 0);
		result = 31 * result + (includeEvent ? 1 : 0);
		return result;

	}

	@Override
	public final String toString() {
		return "ItemTypes{" +
				"includeLive=" + includeLive +
				", includeOffline=" + includeOffline +
				", includeVideo=" + includeVideo +
				", includeEvent=" + includeEvent +
				'}';
	}
}
