/*
 * Says whether the social stream is turned on and gives the prefix and suffix strings that go with
 * it, as a value object whose equality tolerates null strings.
 */
package tv.velbedex.socialstream;

import javax.annotation.Nullable;

public class SocialStreamSettings {
	public final boolean enabled;
	public final String prefix;
	public final String suffix;

	public SocialStreamSettings(boolean enabled, String prefix, String suffix) {
		this.enabled = enabled;
		this.prefix = prefix;
		this.suffix = suffix;
	}

	/**
	 * Disabled settings carry a null prefix and suffix, which equals, hashCode and toString all
	 * handle.
	 */
	public static SocialStreamSettings createDisabled() {
		return new SocialStreamSettings(false, null, null);
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SocialStreamSettings that = (SocialStreamSettings) o;

		if (enabled != that.enabled) return false;
		if (prefix != null ? !prefix.equals(that.prefix) : that.prefix != null) return false;
		return suffix != null ? suffix.equals(that.suffix) : that.suffix == null;

	}

	@Override
	public int hashCode() {
		// Example: the disabled settings hash to 0 (both strings null, enabled false), while
		// enabled settings with null strings hash to 1.
		int result = prefix != null ? prefix.hashCode() : 0;
		result = 31 * result + (suffix != null ? suffix.hashCode() : 0);
		result = 31 * result + (enabled ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return "SocialStreamSettings{" +
				"prefix='" + prefix + '\'' +
				", suffix='" + suffix + '\'' +
				", enabled=" + enabled +
				'}';
	}
}
