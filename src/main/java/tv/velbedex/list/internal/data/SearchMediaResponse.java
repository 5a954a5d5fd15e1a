/*
 * Immutable pair of an optional media list and a total count, compared by value. Instances are
 * Serializable, so they can be passed wherever Java serialization is used, provided the list and
 * its media serialize too.
 */
package tv.velbedex.list.internal.data;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

public class SearchMediaResponse implements Serializable {
    @Nullable public final List<GwMedia> medias;
    public final long total;

    public SearchMediaResponse(@Nullable List<GwMedia> medias, long total) {
        this.medias = medias;
        this.total = total;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SearchMediaResponse that = (SearchMediaResponse) o;

        if (total != that.total) return false;
        // List.equals compares element by element with GwMedia.equals, so order matters. total is
        // never checked against the list's size.
        return medias != null ? medias.equals(that.medias) : that.medias == null;

    }

    @Override
    public int hashCode() {
        // A null list contributes 0, matching equals, where two null lists are equal.
        int result = medias != null ? medias.hashCode() : 0;
        result = 31 * result + (int) (total ^ (total >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "SearchMediaResponse{" +
                "medias=" + medias +
                ", total=" + total +
                '}';
    }
}
