/*
 * Immutable status text with its creation time and an elapsed count, compared by value over all
 * three fields. Both reference fields may be null in equals and hashCode.
 */
package tv.velbedex.android.socialstream.data;

import java.util.Date;

public class StatusUpdate {

	public final String text;
	public final Date createdAt;
	public final long timeElapsed;

	public StatusUpdate(String text, Date createdAt, long timeElapsed) {
		this.text = text;
		this.createdAt = createdAt;
		this.timeElapsed = timeElapsed;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		StatusUpdate that = (StatusUpdate) o;

		if (timeElapsed != that.timeElapsed) return false;
		if (text != null ? !text.equals(that.text) : that.text != null) return false;
		return !(createdAt != null ? !createdAt.equals(that.createdAt) : that.createdAt != null);

	}

	@Override
	public int hashCode() {
		// A null text hashes as 0, matching equals, which treats two nulls as equal.
		int result = text != null ? text.hashCode() : 0;
		result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
		// Folds the 64-bit value into an int by XOR of its high and low halves.
		result = 31 * result + (int) (timeElapsed ^ (timeElapsed >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "StatusUpdate{" +
				"text='" + text + '\'' +
				", createdAt=" + createdAt +
				", timeElapsed=" + timeElapsed +
				'}';
	}
}
