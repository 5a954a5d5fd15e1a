/*
 * Holds one page of followed upcoming events as Gw records plus a total count, with value-based
 * equality that allows a null list.
 */
package tv.velbedex.list.internal.data;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

public class FollowedUpcomingResponse implements Serializable {

  @Nullable
  public final List<GwEvent> upcoming;
  /**
   * total is stored as given; nothing here checks it against the number of events.
   */
  public final long total;

  public FollowedUpcomingResponse(@Nullable List<GwEvent> upcoming, long total) {
    this.upcoming = upcoming;
    this.total = total;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FollowedUpcomingResponse response = (FollowedUpcomingResponse) o;

    if (total != response.total) return false;
    // Event lists are equal only with the same elements in the same order; a null list equals only
    // another null list.
    return upcoming != null ? upcoming.equals(response.upcoming) : response.upcoming == null;
  }

  @Override
  public int hashCode() {
    int result = upcoming != null ? upcoming.hashCode() : 0;
    // A null list contributes 0; the long total is folded to int by XORing its high and low
    // halves.
    result = 31 * result + (int) (total ^ (total >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return "FollowedUpcomingResponse{" +
        "upcoming=" + upcoming +
        ", total=" + total +
        '}';
  }
}
