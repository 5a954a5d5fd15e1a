/*
 * Holds one upcoming event, with id, title, optional description, start time and length, as a
 * serializable value with equality over all five fields.
 */
package tv.velbedex.api.data;

import java.io.Serializable;
import java.util.Date;

import javax.annotation.Nullable;

/**
 * An upcoming event of a channel. start arrives in epoch seconds and length is in seconds.
 */
public class UpcomingEvent implements Serializable {
    public final long id;
    public final String title;
    @Nullable
    public final String description;
    /**
     * Date holds milliseconds, so a start received in epoch seconds must be multiplied by 1000:
     * 1500000000 becomes new Date(1500000000000L).
     */
    public final Date start;
    /**
     * In seconds, e.g. 5400 for a 90-minute event; the end instant is start plus length × 1000 ms.
     */
    public final long length;

    public UpcomingEvent(long id, String title, @Nullable String description, Date start, long length) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.start = start;
        this.length = length;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UpcomingEvent that = (UpcomingEvent) o;

        if (id != that.id) return false;
        // The long fields are compared by value before the null-aware object comparisons.
        if (length != that.length) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        // Date equality compares millisecond values, so two Date objects for the same instant are
        // equal.
        return start != null ? start.equals(that.start) : that.start == null;
    }

    @Override
    public int hashCode() {
        // Same id folding as Long.hashCode; each later field is mixed in after multiplying by 31,
        // so the order of the fields changes the hash.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (start != null ? start.hashCode() : 0);
        result = 31 * result + (int) (length ^ (length >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "UpcomingEvent{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", start=" + start +
                ", length=" + length +
                '}';
    }
}
