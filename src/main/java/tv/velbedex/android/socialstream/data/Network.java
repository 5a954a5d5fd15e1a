/*
 * Immutable description of one linked account: its provider and two names. Equality covers all
 * three fields.
 */
package tv.velbedex.android.socialstream.data;

public class Network {

	public final NetworkType provider;
	public final String displayName;
	public final String userName;

	public Network(NetworkType provider, String displayName, String userName) {
		this.provider = provider;
		this.displayName = displayName;
		this.userName = userName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Network network = (Network) o;

		// Identity comparison also covers null providers.
		if (provider != network.provider) return false;
		if (displayName != null ? !displayName.equals(network.displayName) : network.displayName != null)
			return false;
		return !(userName != null ? !userName.equals(network.userName) : network.userName != null);

	}

	@Override
	public int hashCode() {
		// provider is dereferenced here, so hashing requires a non-null provider, while equals
		// accepts null.
		int result = provider.hashCode();
		result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
		result = 31 * result + (userName != null ? userName.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "Network{" +
				"provider=" + provider +
				", displayName='" + displayName + '\'' +
				", userName='" + userName + '\'' +
				'}';
	}
}
