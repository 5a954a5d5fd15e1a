package tv.velbedex.api.data;

import java.io.Serializable;
import java.net.URL;

import javax.annotation.Nullable;

/**
 * Paging of a list: next is the full URL of the next page, null on the last page.
 */
public class Paging implements Serializable {
    @Nullable
    public final URL next;

    public Paging(@Nullable URL next) {
        this.next = next;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Paging paging = (Paging) o;

        return next != null ? next.equals(paging.next) : paging.next == null;
    }

    @Override
    public int hashCode() {
        return next != null ? next.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Paging{" +
                "next=" + next +
                '}';
    }
}
