/*
 * Holds one channel as a serializable value with final fields. Required fields are kept as given,
 * and each optional field is wrapped in an Optional at construction, so readers test presence
 * instead of null. equals and hashCode cover all twelve fields and treat nameUrlFragment and
 * status as nullable. fromApiChannel sends an API channel through the same constructor, so both
 * sources end up with the same wrapping.
 */
package tv.velbedex.list.internal.data;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import quince.Optional;

import tv.velbedex.api.data.ChannelStats;
import tv.velbedex.api.data.ChannelStatus;
import tv.velbedex.api.data.Owner;

public class Channel implements Serializable {

  public final long id;
  public final String title;
  public final String nameUrlFragment;
  public final ChannelStatus status;
  public final Map<String, URL> picture;
  /**
   * Each Optional field is absent when the constructor received null for it; the field itself is
   * never null.
   */
  public final Optional<String> description;
  public final Optional<List<String>> tags;
  public final Optional<Date> lastBroadcastAt;
  public final Optional<URL> tinyurl;
  public final Optional<ChannelStats> stats;
  public final Optional<Map<String, URL>> thumbnail;
  public final Optional<Owner> owner;

  /**
   * title, nameUrlFragment, status and picture are not wrapped. equals and hashCode call methods
   * on title and picture, so equality and hashing need those two non-null; nameUrlFragment and
   * status may be null, as gateway media give neither a name fragment nor, at times, a status.
   */
  public Channel(long id
      , String title
      , String nameUrlFragment
      , ChannelStatus status
      , Map<String, URL> picture
      , @Nullable String description
      , @Nullable List<String> tags
      , @Nullable Date lastBroadcastAt
      , @Nullable URL tinyurl
      , @Nullable ChannelStats stats
      , @Nullable Map<String, URL> thumbnail
      , @Nullable Owner owner) {

    this.id = id;
    this.title = title;
    this.nameUrlFragment = nameUrlFragment;
    this.status = status;
    // picture is stored by reference, so later changes to the caller's map show through this
    // channel.
    this.picture = picture;

    this.description = Optional.fromNullable(description);
    this.tags = Optional.fromNullable(tags);
    this.lastBroadcastAt = Optional.fromNullable(lastBroadcastAt);
    this.tinyurl = Optional.fromNullable(tinyurl);
    this.stats = Optional.fromNullable(stats);
    this.thumbnail = Optional.fromNullable(thumbnail);
    this.owner = Optional.fromNullable(owner);
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Channel channel = (Channel) o;

    // Optional fields compare directly, since absent equals absent. nameUrlFragment gets an
    // explicit null check, and status compares by reference with ==, which also handles null.
    return id == channel.id
        && title.equals(channel.title)
        && (nameUrlFragment != null ? nameUrlFragment.equals(channel.nameUrlFragment) : channel.nameUrlFragment == null)
        && status == channel.status
        && picture.equals(channel.picture)
        && description.equals(channel.description)
        && tags.equals(channel.tags)
        && lastBroadcastAt.equals(channel.lastBroadcastAt)
        && tinyurl.equals(channel.tinyurl)
        && stats.equals(channel.stats)
        && thumbnail.equals(channel.thumbnail)
        && owner.equals(channel.owner);
  }

  @Override
  public int hashCode() {
    // The long id is folded to an int by XORing its high and low halves, e.g. id 2^32 + 5 gives 4.
    // Each later field multiplies the running result by 31, and nullable fields add 0 when null.
    int result = (int) (id ^ (id >>> 32));
    result = 31 * result + title.hashCode();
    result = 31 * result + (nameUrlFragment != null ? nameUrlFragment.hashCode() : 0);
    result = 31 * result + (status != null ? status.hashCode() : 0);
    result = 31 * result + picture.hashCode();
    result = 31 * result + description.hashCode();
    result = 31 * result + tags.hashCode();
    result = 31 * result + lastBroadcastAt.hashCode();
    result = 31 * result + tinyurl.hashCode();
    result = 31 * result + stats.hashCode();
    result = 31 * result + thumbnail.hashCode();
    result = 31 * result + owner.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "Channel{" +
        "id=" + id +
        ", title='" + title + '\'' +
        ", nameUrlFragment='" + nameUrlFragment + '\'' +
        ", status=" + status +
        ", picture=" + picture +
        ", description=" + description +
        ", tags=" + tags +
        ", lastBroadcastAt=" + lastBroadcastAt +
        ", tinyurl=" + tinyurl +
        ", stats=" + stats +
        ", thumbnail=" + thumbnail +
        ", owner=" + owner +
        '}';
  }

  /**
   * Each API field goes positionally into the constructor, so the argument order must match its
   * parameters. Maps and lists are passed on by reference, and the nullable ones are wrapped on
   * the way in.
   */
  public static Channel fromApiChannel(tv.velbedex.api.data.Channel channel){
    return new Channel(
        channel.id,
        channel.title,
        channel.nameUrlFragment,
        channel.status,
        channel.picture,
        channel.description,
        channel.tags,
        channel.lastBroadcastAt,
        channel.tinyurl,
        channel.stats,
        channel.thumbnail,
        channel.owner);
  }
}
