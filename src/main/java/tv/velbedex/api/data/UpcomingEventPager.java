/*
 * Pairs one page of upcoming events with its paging info as a serializable value; two pagers are
 * equal only when the event lists, in order, and the paging both match.
 */
package tv.velbedex.api.data;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

/**
 * One page of the upcoming events of a channel. paging.next leads to
 * the next page.
 */
public class UpcomingEventPager implements Serializable {
    public final List<UpcomingEvent> events;
    /**
     * Its next URL leads to the following page and, by Paging's contract, is null on the last one;
     * paging itself may also be null, which equals and hashCode allow.
     */
    public final Paging paging;

    public UpcomingEventPager(List<UpcomingEvent> events, Paging paging) {
        this.events = events;
        this.paging = paging;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UpcomingEventPager that = (UpcomingEventPager) o;

        if (events != null ? !events.equals(that.events) : that.events != null) return false;
        return paging != null ? paging.equals(that.paging) : that.paging == null;
    }

    @Override
    public int hashCode() {
        // Combines the hashes as 31 × list hash + paging hash, from the same two fields equals
        // uses.
        int result = events != null ? events.hashCode() : 0;
        result = 31 * result + (paging != null ? paging.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "UpcomingEventPager{" +
                "events=" + events +
                ", paging=" + paging +
                '}';
    }
}
