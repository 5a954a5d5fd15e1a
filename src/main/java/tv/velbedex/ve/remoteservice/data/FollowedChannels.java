/*
 * Immutable set of followed channels plus a total. The list may be null, and total is stored
 * exactly as passed, never checked against the list size. Equality and hashing use both values,
 * and two null lists count as equal.
 */
package tv.velbedex.ve.remoteservice.data;

import java.util.List;

import javax.annotation.Nullable;

public class FollowedChannels extends RgwResponse {
	@Nullable
	public final List<RemoteChannel> channels;
	public final long total;

	public FollowedChannels(@Nullable List<RemoteChannel> channels, long total) {
		this.channels = channels;
		this.total = total;
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FollowedChannels that = (FollowedChannels) o;

		if (total != that.total) return false;
		return channels != null ? channels.equals(that.channels) : that.channels == null;
	}

	@Override
	public int hashCode() {
		// A null list hashes as 0, so a null list with total 4 gives 31*0+4 = 4.
		int result = channels != null ? channels.hashCode() : 0;
		result = 31 * result + (int) (total ^ (total >>> 32));
		return result;
	}
}
