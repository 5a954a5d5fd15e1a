/*
 * Holds the URLs of the previous, current and next pages, with previous and next nullable. equals
 * and hashCode handle null in all three fields, even actual, with two nulls matching and a null
 * hashing to 0.
 */
package tv.velbedex.api.data.media;

import java.io.Serializable;
import java.net.URL;

import javax.annotation.Nullable;

public class MediaPager implements Serializable {

    @Nullable
    public final URL previous;
    public final URL actual;
    @Nullable
    public final URL next;

    public MediaPager(@Nullable final URL previous, final URL actual, @Nullable final URL next) {
        this.previous = previous;
        this.actual = actual;
        this.next = next;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final MediaPager mediaPager = (MediaPager) o;

        // java.net.URL equals and hashCode may resolve host names over the network, so comparing
        // or hashing pagers can block and can give different results depending on name lookup.
        return (previous != null ? previous.equals(mediaPager.previous) : mediaPager.previous == null)
                && (actual != null ? actual.equals(mediaPager.actual) : mediaPager.actual == null)
                && (next != null ? next.equals(mediaPager.next) : mediaPager.next == null);

    }

    @Override public int hashCode() {
        int result = previous != null ? previous.hashCode() : 0;
        result = 31 * result + (actual != null ? actual.hashCode() : 0);
        result = 31 * result + (next != null ? next.hashCode() : 0);
        return result;
    }

    @Override public String toString() {
        return "MediaPager{" +
                "previous=" + previous +
                ", actual=" + actual +
                ", next=" + next +
                '}';
    }
}
