/*
 * Identifies a user by display name and network, as carried in ignUser and unIgnUser entries.
 * Equality covers both fields, either of which may be null.
 */
package tv.velbedex.android.socialstream.data;

public class User {

	public final String displayName;
	public final NetworkType networkType;

	public User(String displayName, NetworkType networkType) {
		this.displayName = displayName;
		this.networkType = networkType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		User user = (User) o;

		if (displayName != null ? !displayName.equals(user.displayName) : user.displayName != null)
			return false;
		// Enum identity also matches two null network types.
		return networkType == user.networkType;

	}

	@Override
	public int hashCode() {
		int result = displayName != null ? displayName.hashCode() : 0;
		result = 31 * result + (networkType != null ? networkType.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "User{" +
				"displayName='" + displayName + '\'' +
				", networkType=" + networkType +
				'}';
	}
}
