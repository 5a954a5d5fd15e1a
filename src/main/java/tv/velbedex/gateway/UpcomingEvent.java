package tv.velbedex.gateway;

import java.io.Serializable;

import quince.MoreObjects;

/**
 * Represents an upcoming event.
 */
public final class UpcomingEvent
    implements Serializable
{
    /**
     * The ID of the channel which the upcoming event belongs to.
     */
    public String channelId;

    /**
     * Whether an upcoming event is featured.
     */
    public boolean isFeatured;

    public boolean channelIsLive;

    /**
     * The URL of the thumbnail image.
     */
    public String thumbnailUrl;

    /**
     * Url for featured channel picture.
     */
    public String channelPictureFeatured;

    /**
     * The name of the channel.
     */
    public String channelTitle;

    /**
     * Url of the channel.
     */
    public String channelUrl;

    /**
     * A detailed description of the event.
     */
    public String eventDescription;

    /**
     * The number of followers of the event.
     */
    public String eventFollower;

    /**
     * ID of the event.
     */
    public String eventId;

    /**
     * Whether the event is featured.
     */
    public boolean eventIsFeatured;

    /**
     * Length of the event.
     */
    public String eventLength;

    /**
     * Date and time of the event start.
     */
    public String eventStartPst;

    /**
     * The event title.
     */
    public String eventTitle;

    /**
     * Whether the user has a follow relationship relating to the event.
     */
    public boolean followed;

    /**
     * Whether the channel is ppv
     */
    public boolean isPpv;
    
    /**
     * Whether the channel is 3D
     */
    public boolean is3d;

    /**
     * The full name of the user.
     */
    public String userFullname;

    /**
     * The ID of the user.
     */
    public String userId;

    /**
     * The user name.
     */
    public String userName;

    /**
     * Short URL.
     */
    public String tinyUrl;
    
    public String statusOfChat;
    
    public String statusOfSocialStream;
    

    /**
     * Leaves every String null and every boolean false.
     */
    public UpcomingEvent() {}

    /**
     * The 23 parameters follow field declaration order. Adjacent Strings and adjacent booleans can
     * be swapped without any compile error, so callers must match the order exactly.
     */
    public UpcomingEvent(String channelId, boolean isFeatured, boolean channelIsLive, String thumbnailUrl,
        String channelPictureFeatured, String channelTitle, String channelUrl, String eventDescription,
        String eventFollower, String eventId, boolean eventIsFeatured, String eventLength, String eventStartPst,
        String eventTitle, boolean followed, boolean isPpv, boolean is3d, String userFullname, String userId,
        String userName, String tinyUrl, String statusOfChat, String statusOfSocialStream)
    {
      this.channelId = channelId;
      this.isFeatured = isFeatured;
      this.channelIsLive = channelIsLive;
      this.thumbnailUrl = thumbnailUrl;
      this.channelPictureFeatured = channelPictureFeatured;
      this.channelTitle = channelTitle;
      this.channelUrl = channelUrl;
      this.eventDescription = eventDescription;
      this.eventFollower = eventFollower;
      this.eventId = eventId;
      this.eventIsFeatured = eventIsFeatured;
      this.eventLength = eventLength;
      this.eventStartPst = eventStartPst;
      this.eventTitle = eventTitle;
      this.followed = followed;
      this.isPpv = isPpv;
      this.is3d = is3d;
      this.userFullname = userFullname;
      this.userId = userId;
      this.userName = userName;
      this.tinyUrl = tinyUrl;
      this.statusOfChat = statusOfChat;
      this.statusOfSocialStream = statusOfSocialStream;
    }

    /**
     * A field-by-field copy that shares the String references, which are immutable. It throws
     * NullPointerException when e is null.
     */
    public UpcomingEvent(UpcomingEvent e) {
        this(e.channelId, e.isFeatured, e.channelIsLive, e.thumbnailUrl, e.channelPictureFeatured, e.channelTitle,
            e.channelUrl, e.eventDescription, e.eventFollower, e.eventId, e.eventIsFeatured, e.eventLength,
            e.eventStartPst, e.eventTitle, e.followed, e.isPpv, e.is3d, e.userFullname, e.userId, e.userName, e.tinyUrl,
            e.statusOfChat, e.statusOfSocialStream);
    }

    /**
     * Lists every field in declaration order. A new field must be added here as well as to both
     * constructors, or copies and log output silently drop it.
     */
    @Override
    public final String toString() {
        return MoreObjects.toStringHelper(this).add("channelId", channelId).add("isFeatured", isFeatured)
            .add("channelIsLive", channelIsLive).add("thumbnailUrl", thumbnailUrl)
            .add("channelPictureFeatured", channelPictureFeatured).add("channelTitle", channelTitle)
            .add("channelUrl", channelUrl).add("eventDescription", eventDescription)
            .add("eventFollower", eventFollower).add("eventId", eventId).add("eventIsFeatured", eventIsFeatured)
            .add("eventLength", eventLength).add("eventStartPst", eventStartPst).add("eventTitle", eventTitle)
            .add("followed", followed).add("isPpv", isPpv).add("is3d", is3d).add("userFullname", userFullname)
            .add("userId", userId).add("userName", userName).add("tinyUrl", tinyUrl)
            .add("statusOfChat", statusOfChat).add("statusOfSocialStream", statusOfSocialStream)
            .toString();
    }
}
