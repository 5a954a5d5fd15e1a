/*
 * Holds one page of followed channels as Gw records together with a total count, with value-based
 * equality that tolerates a null list.
 */
package tv.velbedex.list.internal.data;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

public class FollowedChannelsResponse implements Serializable {

  @Nullable
  public final List<GwChannel> channels;
  /**
   * total is stored as given; nothing here ties it to the list size.
   */
  public final long total;

  public FollowedChannelsResponse(@Nullable List<GwChannel> channels, long total) {
    this.channels = channels;
    this.total = total;
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    FollowedChannelsResponse response = (FollowedChannelsResponse) o;

    if (total != response.total) return false;

    // Lists compare element by element, so order matters; two null lists count as equal.
    return channels != null ? channels.equals(response.channels) : response.channels == null;
  }

  @Override
  public int hashCode() {
    int result = channels != null ? channels.hashCode() : 0;
    // The long total folds to int by XORing its two halves, in the same way as Channel.hashCode.
    result = 31 * result + (int) (total ^ (total >>> 32));
    return result;
  }

  @Override
  public String toString() {
    return "FollowedChannels{" +
        "channels=" + channels +
        ", total=" + total +
        '}';
  }
}
