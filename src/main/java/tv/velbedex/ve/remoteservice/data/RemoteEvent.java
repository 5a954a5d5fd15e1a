/*
 * Immutable value naming an event by its event, channel and user ids. All three are compared for
 * equality and combined in the hash.
 */
package tv.velbedex.ve.remoteservice.data;

public class RemoteEvent {
	public final long eventId;
	public final long channelId;
	public final long userId;

	public RemoteEvent(long eventId, long channelId, long userId) {
		this.eventId = eventId;
		this.channelId = channelId;
		this.userId = userId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RemoteEvent that = (RemoteEvent) o;

		if (eventId != that.eventId) return false;
		if (channelId != that.channelId) return false;
		return userId == that.userId;
	}

	@Override
	public int hashCode() {
		// Combines the folded ids with the multiplier 31: ids 1, 2 and 3 give 31*(31*1+2)+3 =
		// 1026.
		int result = (int) (eventId ^ (eventId >>> 32));
		result = 31 * result + (int) (channelId ^ (channelId >>> 32));
		result = 31 * result + (int) (userId ^ (userId >>> 32));
		return result;
	}
}
