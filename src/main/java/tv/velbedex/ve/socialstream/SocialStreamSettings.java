/*
 * Immutable social stream settings: an enabled flag plus a prefix and a suffix, both of which may
 * be null. equals and hashCode cover all three fields and handle null safely, so two instances
 * from createDisabled are equal.
 */
package tv.velbedex.ve.socialstream;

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
     * Disabled settings carry a null prefix and suffix.
     */
    public static SocialStreamSettings createDisabled() {
        return new SocialStreamSettings(false, null, null);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SocialStreamSettings that = (SocialStreamSettings) o;

        if (enabled != that.enabled) {
            return false;
        }
        if (prefix != null ? !prefix.equals(that.prefix) : that.prefix != null) {
            return false;
        }
        return suffix != null ? suffix.equals(that.suffix) : that.suffix == null;
    }

    @Override
    public int hashCode() {
        // A null prefix or suffix hashes to 0, and enabled adds 1 or 0 last. With null prefix,
        // null suffix and enabled, the result is 31 * (31 * 0 + 0) + 1 = 1.
        int result = prefix != null ? prefix.hashCode() : 0;
        result = 31 * result + (suffix != null ? suffix.hashCode() : 0);
        result = 31 * result + (enabled ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SocialStreamSettings{prefix='" + prefix + "', suffix='" + suffix + "', enabled=" + enabled + "}";
    }
}
