/*
 * Holds the prefix and suffix strings for the social_stream component, read from the social_stream
 * section of ComponentConfigs. Either may be null, and equals and hashCode compare them
 * null-aware.
 */
package tv.velbedex.api.data;

import java.io.Serializable;

public class ComponentConfigsSocialStream implements Serializable {
    public final String prefix;
    public final String suffix;

    public ComponentConfigsSocialStream(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ComponentConfigsSocialStream that = (ComponentConfigsSocialStream) o;

        if (prefix != null ? !prefix.equals(that.prefix) : that.prefix != null) return false;
        return suffix != null ? suffix.equals(that.suffix) : that.suffix == null;
    }

    @Override
    public int hashCode() {
        // Computes 31 * prefixHash + suffixHash, with a null counting as 0; both null gives 0.
        int result = prefix != null ? prefix.hashCode() : 0;
        result = 31 * result + (suffix != null ? suffix.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Strings print in single quotes, so a null appears as 'null'.
        return "ComponentConfigsSocialStream{" +
                "prefix='" + prefix + '\'' +
                ", suffix='" + suffix + '\'' +
                '}';
    }
}
