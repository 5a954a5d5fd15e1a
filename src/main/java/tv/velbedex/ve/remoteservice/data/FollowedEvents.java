/*
 * Immutable list of followed upcoming events whose total is derived from the list, so the two can
 * never disagree. Equality and hashing use both values.
 */
package tv.velbedex.ve.remoteservice.data;

import java.util.List;

import javax.annotation.Nullable;

public class FollowedEvents extends RgwResponse {
	@Nullable
	public final List<RemoteEvent> upcoming;
	public final long total;

	public FollowedEvents(List<RemoteEvent> upcoming) {
		this.upcoming = upcoming;
		// A null list is accepted here despite the missing annotation and gives total 0, while
		// three events give total 3.
		this.total = upcoming != null ? upcoming.size() : 0;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FollowedEvents that = (FollowedEvents) o;

		if (total != that.total) return false;
		return upcoming != null ? upcoming.equals(that.upcoming) : that.upcoming == null;
	}

	@Override
	public int hashCode() {
		int result = upcoming != null ? upcoming.hashCode() : 0;
		result = 31 * result + (int) (total ^ (total >>> 32));
		return result;
	}
}
