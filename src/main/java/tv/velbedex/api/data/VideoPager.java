/*
 * Pairs one page's list of videos with its paging data, and equals, hashCode and toString combine
 * both fields. Either field may be null.
 */
package tv.velbedex.api.data;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

/**
 * One page of the videos of a channel. paging.next leads to
 * the next page.
 */
public class VideoPager implements Serializable {
    public final List<Video> videos;
    public final Paging paging;

    public VideoPager(List<Video> videos, Paging paging) {
        this.videos = videos;
        this.paging = paging;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoPager that = (VideoPager) o;

        // Compares the lists first and returns early on a mismatch. A null list matches only a
        // null list, and List.equals compares the elements in order.
        if (videos != null ? !videos.equals(that.videos) : that.videos != null) return false;
        return paging != null ? paging.equals(that.paging) : that.paging == null;
    }

    @Override
    public int hashCode() {
        int result = videos != null ? videos.hashCode() : 0;
        // Combines the two hashes with the multiplier 31, and a null field adds 0. For example,
        // list hash 2 and paging hash 5 give 2*31+5 = 67.
        result = 31 * result + (paging != null ? paging.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "VideoPager{" +
                "videos=" + videos +
                ", paging=" + paging +
                '}';
    }
}
