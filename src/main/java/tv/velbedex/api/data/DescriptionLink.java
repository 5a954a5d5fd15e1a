/*
 * Holds one about-page link as a type, a URL and an optional text, with value equality over all
 * three fields. Type.from maps a received type name to a constant and gives unknown for any name
 * that matches none.
 */
package tv.velbedex.api.data;

import java.io.Serializable;
import java.net.URL;

import javax.annotation.Nullable;

/**
 * One link of a channel's about page. text may be empty, in which case the type's own label is
 * shown.
 */
public class DescriptionLink implements Serializable {

    public enum Type {
        facebook, twitter, linkedin, amazon, itunes, paypal, instagram, youtube, googlePlay, googlePlus, mixi, velbedex, vimeo, flickr, unknown;

        /**
         * The name must match a constant exactly, case included; anything else gives unknown.
         */
        public static Type from(String name) {
            Type result;
            try {
                // valueOf is case-sensitive: "facebook" gives facebook, but "Facebook" or
                // "google_play" gives unknown. A null name is not caught; valueOf throws
                // NullPointerException for it.
                result = Type.valueOf(name);
            } catch (IllegalArgumentException e) {
                result = unknown;
            }
            return result;
        }
    }

    public final Type type;
    public final URL url;
    @Nullable
    public final String text;

    public DescriptionLink(Type type, URL url, @Nullable String text) {
        this.type = type;
        this.url = url;
        this.text = text;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DescriptionLink that = (DescriptionLink) o;

        // Enum constants are compared by identity, which suffices because each constant exists
        // once.
        if (type != that.type) return false;
        if (url != null ? !url.equals(that.url) : that.url != null) return false;
        // Null text equals only null text; an empty text is a different value.
        return text != null ? text.equals(that.text) : that.text == null;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal links get equal hashes.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DescriptionLink{" +
                "type=" + type +
                ", url=" + url +
                ", text='" + text + '\'' +
                '}';
    }
}
