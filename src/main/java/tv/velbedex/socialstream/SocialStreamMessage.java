/*
 * Holds one social stream chat entry as a value: sender id, display name, text, a long timestamp
 * and an optional avatar URL, with field-by-field equality so two entries with the same contents
 * compare equal.
 */
package tv.velbedex.socialstream;

import java.net.URL;

import javax.annotation.Nullable;

public class SocialStreamMessage {
	final String uid;
	final String name;
	final String message;
	final long date;
	final URL avatarImageUrl;

	/**
	 * Only the avatar URL may be null, because equals and hashCode call methods on uid, name and
	 * message directly. The adapter reads date as epoch milliseconds.
	 */
	public SocialStreamMessage(String uid, String name, String message, long date, @Nullable URL avatarImageUrl) {
		this.uid = uid;
		this.name = name;
		this.message = message;
		this.date = date;
		this.avatarImageUrl = avatarImageUrl;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SocialStreamMessage that = (SocialStreamMessage) o;

		if (!uid.equals(that.uid)) return false;
		if (date != that.date) return false;
		if (!name.equals(that.name)) return false;
		if (!message.equals(that.message)) return false;
		return avatarImageUrl != null ? avatarImageUrl.equals(that.avatarImageUrl) : that.avatarImageUrl == null;

	}

	@Override
	public int hashCode() {
		int result = uid.hashCode();
		result = 31 * result + name.hashCode();
		result = 31 * result + message.hashCode();
		// Folds the 64-bit date into 32 bits by XOR of its high and low halves; for example
		// 0x1_00000002 gives 1 ^ 2 = 3.
		result = 31 * result + (int) (date ^ (date >>> 32));
		result = 31 * result + (avatarImageUrl != null ? avatarImageUrl.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "SocialStreamMessage{" +
				"uid=" + uid +
				", name='" + name + '\'' +
				", message='" + message + '\'' +
				", date=" + date +
				", avatarImageUrl=" + avatarImageUrl +
				'}';
	}

}
