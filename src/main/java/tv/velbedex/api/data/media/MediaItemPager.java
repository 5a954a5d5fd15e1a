/*
 * One page of media results: the list of items and a MediaPager holding the page links. Equality
 * needs equal item lists in the same order and equal pagers.
 */
package tv.velbedex.api.data.media;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

public class MediaItemPager implements Serializable {

    public final List<MediaItem> items;
    public final MediaPager paging;

    public MediaItemPager(final List<MediaItem> items, final MediaPager paging) {
        this.items = items;
        this.paging = paging;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final MediaItemPager that = (MediaItemPager) o;

        // Both fields must be non-null here; an empty item list is equal only to another empty
        // list.
        return items.equals(that.items) && paging.equals(that.paging);

    }

    @Override public int hashCode() {
        int result = items.hashCode();
        result = 31 * result + paging.hashCode();
        return result;
    }

    @Override public String toString() {
        return "MediaItemPager{" +
                "items=" + items +
                ", paging=" + paging +
                '}';
    }
}
