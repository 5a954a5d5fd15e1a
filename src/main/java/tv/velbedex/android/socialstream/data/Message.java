/*
 * Immutable record of one chat message as deserialized by Gson from a payload entry. equals and
 * hashCode cover all eleven fields, so two messages are equal only if every field matches.
 */
package tv.velbedex.android.socialstream.data;

import java.net.URL;
import java.util.Date;
import java.util.List;

public class Message {

	/**
	 * text, createdAt and uid are dereferenced directly in equals and hashCode, so they must be
	 * non-null there; the other reference fields may be null.
	 */
	public final String text;
	public final URL profilePictureUrl;
	public final NetworkType profileNetwork;
	public final String profileUserName;
	/**
	 * Built from a JSON second count by the client's Date adapter, so its precision is whole
	 * seconds.
	 */
	public final Date createdAt;
	/**
	 * Key of the client's per-response message map and the value named by ignMsg events.
	 */
	public final String uid;
	public final boolean isOwner;
	public final List<Network> network;
	public final List<String> flag;
	public final long timeElapsed;
	public final String displayName;

	public Message(String text, URL profilePictureUrl, NetworkType profileNetwork, String profileUserName, Date createdAt, String uid, boolean isOwner, List<Network> network, List<String> flag, long timeElapsed, String displayName) {
		this.text = text;
		this.profilePictureUrl = profilePictureUrl;
		this.profileNetwork = profileNetwork;
		this.profileUserName = profileUserName;
		this.createdAt = createdAt;
		this.uid = uid;
		this.isOwner = isOwner;
		this.network = network;
		this.flag = flag;
		this.timeElapsed = timeElapsed;
		this.displayName = displayName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Message message = (Message) o;

		if (isOwner != message.isOwner) return false;
		if (timeElapsed != message.timeElapsed) return false;
		if (!text.equals(message.text)) return false;
		if (profilePictureUrl != null ? !profilePictureUrl.equals(message.profilePictureUrl) : message.profilePictureUrl != null)
			return false;
		// Enum constants are compared by identity, which also handles null.
		if (profileNetwork != message.profileNetwork) return false;
		if (profileUserName != null ? !profileUserName.equals(message.profileUserName) : message.profileUserName != null)
			return false;
		if (!createdAt.equals(message.createdAt)) return false;
		if (!uid.equals(message.uid)) return false;
		if (network != null ? !network.equals(message.network) : message.network != null)
			return false;
		if (flag != null ? !flag.equals(message.flag) : message.flag != null) return false;
		return !(displayName != null ? !displayName.equals(message.displayName) : message.displayName != null);

	}

	@Override
	public int hashCode() {
		// Combines the same fields equals checks, multiplying by 31 at each step, so equal
		// messages always hash alike.
		int result = text.hashCode();
		result = 31 * result + (profilePictureUrl != null ? profilePictureUrl.hashCode() : 0);
		result = 31 * result + (profileNetwork != null ? profileNetwork.hashCode() : 0);
		result = 31 * result + (profileUserName != null ? profileUserName.hashCode() : 0);
		result = 31 * result + createdAt.hashCode();
		result = 31 * result + uid.hashCode();
		result = 31 * result + (isOwner ? 1 : 0);
		result = 31 * result + (network != null ? network.hashCode() : 0);
		result = 31 * result + (flag != null ? flag.hashCode() : 0);
		// Folds the 64-bit value into an int by XOR of its high and low halves.
		result = 31 * result + (int) (timeElapsed ^ (timeElapsed >>> 32));
		result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "Message{" +
				"text='" + text + '\'' +
				", profilePictureUrl=" + profilePictureUrl +
				", profileNetwork=" + profileNetwork +
				", profileUserName='" + profileUserName + '\'' +
				", createdAt=" + createdAt +
				", uid='" + uid + '\'' +
				", isOwner=" + isOwner +
				", network=" + network +
				", flag=" + flag +
				", timeElapsed=" + timeElapsed +
				", displayName='" + displayName + '\'' +
				'}';
	}
}
