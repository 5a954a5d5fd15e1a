/*
 * Serializable picture link: a URL in href and a string in rel, both required and both used in
 * equality and hash.
 */
package tv.velbedex.api.data.media;

import java.io.Serializable;
import java.net.URL;

import javax.annotation.Nullable;

public class MediaPicture implements Serializable {

    public final URL href;
    public final String rel;

    public MediaPicture(final URL href, final String rel) {
        this.href = href;
        this.rel = rel;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final MediaPicture that = (MediaPicture) o;

        // Neither field is null-checked; rel is compared as text, and href through URL.equals,
        // which may look up host names.
        return href.equals(that.href) && rel.equals(that.rel);

    }

    @Override public int hashCode() {
        int result = href.hashCode();
        result = 31 * result + rel.hashCode();
        return result;
    }

    @Override public String toString() {
        return "MediaPicture{" +
                "href=" + href +
                ", rel='" + rel + '\'' +
                '}';
    }

}
