/*
 * Pairs a channel id with the inherited success flag, which the constructor sets, and bases
 * equality and hashing on those two values only.
 */
package tv.velbedex.ve.remoteservice.data;

public class FollowChannelResponse extends RgwResponse {
	public final long channelId;

	public FollowChannelResponse(long channelId, boolean success) {
		this.channelId = channelId;
		this.success = success;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FollowChannelResponse that = (FollowChannelResponse) o;

		if (channelId != that.channelId) return false;
		return success == that.success;
	}

	@Override
	public int hashCode() {
		// Folds the high 32 bits of the id into the low ones before the int cast. For channelId 5
		// and success true the result is 31*5+1 = 156.
		int result = (int) (channelId ^ (channelId >>> 32));
		result = 31 * result + (success ? 1 : 0);
		return result;
	}
}
