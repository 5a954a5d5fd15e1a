/*
 * Scheduled-event variant of a channel, built either directly or from a gateway featured-event
 * record. The factory turns the record's numeric strings into numbers, falling back to zero on
 * empty or malformed text. ChannelUtils turns the event start text into the base date. The event
 * id serves as getId, and equality and hashing combine it with the base class's channel id and
 * type.
 */
package tv.velbedex.library.player.data;

import com.google.common.base.Objects;
import com.google.common.base.Strings;

import tv.velbedex.gateway.UpcomingFeaturedEvent;
import tv.velbedex.library.player.impl.ChannelUtils;

/**
 * Contains all the information needed to display an upcoming channel.
 * 
 */
public class UpcomingChannel extends Channel {

  private final String featuredChannelImageUrl;
  private final boolean isLive;
  private final String channelUrl;
  private final int eventFollower;
  private final boolean channelIsFeatured;
  private final boolean eventIsFeatured;
  private final boolean eventAttended;
  private final int eventLength;
  private final String userFullname;
  private final String userId;
  private final long eventId;
  
  /**
   * Returns 0 for null, empty or unparsable text. For example, "42" gives 42 and "4x" gives 0, so
   * a bad value cannot be told apart from a real zero.
   */
  private static long parseLong(String l) {
    long result = 0;
    try {
      if (!Strings.isNullOrEmpty(l)) {
        result = Long.parseLong(l);
      }
    } catch (NumberFormatException ignored) {
    }
    
    return result;
  }
  
  /**
   * Same zero-fallback rule as parseLong, but for int; text outside int range, such as
   * "3000000000", also yields 0.
   */
  private static int parseInt(String i) {
    int result = 0;
    try {
      if (!Strings.isNullOrEmpty(i)) {
        result = Integer.parseInt(i);
      }
    } catch (NumberFormatException ignored) {
    }
    
    return result;
  }
  
  /**
   * Reads every argument from the event record except 3D, channel-featured and event-attended,
   * which are fixed to false. Social streaming is on only when the text is exactly "enabled"; a
   * null value does not match.
   */
  public static UpcomingChannel from(UpcomingFeaturedEvent u) {
    return new UpcomingChannel(
      parseLong(u.channelId), // chid
      u.channelTitle, // channelTitle
      u.channelPicture, // thumbnailUrl
      u.channelPictureFeatured, // featuredChannelImageUrl
      false, // is3D
      u.channelUrl, // channelUrl
      false, // channelIsFeatured
      u.channelIsLive, // isLive
      u.eventDescription, // description
      parseInt(u.eventFollower), // eventFollower
      parseLong(u.eventId), // eventId
      u.eventIsFeatured, // eventIsFeatured
      parseInt(u.eventLength), // eventLength
      u.eventStartPst, // eventStart
      u.eventTitle, // title
      u.followed, // isFollowed
      u.userFullname, // userFullName
      u.userId, // userId
      u.userName, // userName
      Objects.equal(u.statusOfSocialStream, "enabled"), // statusOfSocialStream
      false // eventAttended
    );
  }

  public UpcomingChannel(Long id, String channelTitle, String thumbnailUrl, String featuredChannelImage,
        boolean is3D, String channelUrl, 
        boolean channelIsFeatured, boolean isLive, 
        String description, int eventFollower, long eventId, 
        boolean eventIsFeatured, int eventLength,
        String eventStart, String title, boolean isFollowed, 
        String userFullname, String userId, String userName,
        boolean statusOfSocialStream, boolean eventAttended) {
    // Chat status is always false here, and the base featured flag takes eventIsFeatured, not
    // channelIsFeatured.
    super(ChannelType.UPCOMING, id, userName, channelTitle, title, 
            description, thumbnailUrl, 
            ChannelUtils.rgwDateToLong(eventStart),
            eventIsFeatured, isFollowed, is3D, false, statusOfSocialStream);
    
    this.featuredChannelImageUrl = featuredChannelImage;
    this.channelUrl = channelUrl;
    this.isLive = isLive;
    this.channelIsFeatured = channelIsFeatured;
    this.eventFollower = eventFollower;
    this.eventId = eventId;
    this.eventIsFeatured = eventIsFeatured;
    this.eventLength = eventLength;
    this.userFullname = userFullname;
    this.userId = userId;
    this.eventAttended = eventAttended;
  }

  public String getFeaturedChannelImageUrl() {
    return featuredChannelImageUrl;
  }

  public boolean isLive() {
    return isLive;
  }

  public String getChannelUrl() {
    return channelUrl;
  }

  public int getEventFollower() {
    return eventFollower;
  }

  public boolean isChannelFeatured() {
    return channelIsFeatured;
  }

  public boolean isEventFeatured() {
    return eventIsFeatured;
  }

  public boolean isEventAttended() {
    return eventAttended;
  }

  public int getEventLength() {
    return eventLength;
  }

  public String getUserFullname() {
    return userFullname;
  }

  public String getUserId() {
    return userId;
  }
  
  @Override
  public long getId() {
    return eventId;
  }

  @Override
  public int hashCode() {
    final int prime = 47;
    // Example: a base hash h and eventId 5 give 47*h+5; the cast keeps only the low 32 bits of the
    // id.
    int result = super.hashCode();
    result = prime * result + (int) (eventId);
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!super.equals(obj))
      return false;
    if (getClass() != obj.getClass())
      return false;
    UpcomingChannel other = (UpcomingChannel) obj;
    if (eventId != other.eventId)
      return false;
    return true;
  }

  @Override
  public String toString() {
    // %d accepts getChannelId because it is a Long, and a null id prints as "null".
    return String
        .format(
            "UpcomingChannel: id: %d, live:%s, type: %s, user: %s, userid: %s, date: %s, eventid: %s, title: %s, attended: %s, channel followed: %s", 
              getChannelId(), isLive(), getType(), getUsername(), 
              getUserId(), getDate(), getId(), getTitle(), isEventAttended(), isFollowed());
  }
}
