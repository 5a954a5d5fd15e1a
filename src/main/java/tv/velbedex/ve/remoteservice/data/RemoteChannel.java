/*
 * Value object wrapping one long channel id, compared and hashed by that id alone.
 */
package tv.velbedex.ve.remoteservice.data;

public class RemoteChannel {
	public final long channelId;

	public RemoteChannel(long channelId) {
		this.channelId = channelId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RemoteChannel that = (RemoteChannel) o;

		return channelId == that.channelId;
	}

	@Override
	public int hashCode() {
		// For channelId 4294967299, that is 2^32+3, the fold gives 3 ^ 1 = 2.
		return (int) (channelId ^ (channelId >>> 32));
	}
}
