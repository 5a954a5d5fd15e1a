/*
 * Pairs an event id with the inherited success flag, which the constructor sets, and compares and
 * hashes by those two values only.
 */
package tv.velbedex.ve.remoteservice.data;

public class FollowEventResponse extends RgwResponse {
	public final long eventId;

	public FollowEventResponse(long eventId, boolean success) {
		this.eventId = eventId;
		this.success = success;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FollowEventResponse that = (FollowEventResponse) o;

		if (eventId != that.eventId) return false;
		return success == that.success;
	}

	@Override
	public int hashCode() {
		// For eventId 7 and success false the hash is 31*7+0 = 217. Ids above 32 bits still count
		// through the shift-and-xor fold.
		int result = (int) (eventId ^ (eventId >>> 32));
		result = 31 * result + (success ? 1 : 0);
		return result;
	}
}
