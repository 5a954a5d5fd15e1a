/*
 * Holds one upcoming broadcast event as a plain data record: channel details, event metadata, the
 * owning user and chat and social-stream status. Every field is public and mutable, and nothing
 * here validates it. An instance can be created empty and filled field by field, built from all
 * values at once, or copied from another instance.
 */
package tv.velbedex.velbedex.gateway;

public final class UpcomingEvent {
    public String channelId;
    public boolean isFeatured;
    public boolean channelIsLive;
    public String thumbnailUrl;
    public String channelPictureFeatured;
    public String channelTitle;
    public String channelUrl;
    public String eventDescription;
    public String eventFollower;
    public String eventId;
    public boolean eventIsFeatured;
    public String eventLength;
    /**
     * eventStartPst, eventLength and eventFollower are held as text, and nothing in this class
     * parses or checks their format, so callers must convert them themselves.
     */
    public String eventStartPst;
    public String eventTitle;
    public boolean followed;
    public boolean isPpv;
    public boolean is3d;
    public String userFullname;
    public String userId;
    public String userName;
    public String tinyUrl;
    public String statusOfChat;
    public String statusOfSocialStream;

    /**
     * Leaves every reference field null and every boolean false, for callers that assign the
     * public fields afterwards.
     */
    public UpcomingEvent() {

    }

    /**
     * Parameters follow field declaration order, and many neighbours share a type (runs of String
     * and of boolean), so swapped arguments still compile; check positions carefully when adding
     * or reordering fields.
     */
    public UpcomingEvent(String channelId, boolean isFeatured,
            boolean channelIsLive, String thumbnailUrl,
            String channelPictureFeatured, String channelTitle,
            String channelUrl, String eventDescription, String eventFollower,
            String eventId, boolean eventIsFeatured, String eventLength,
            String eventStartPst, String eventTitle, boolean followed,
            boolean isPpv, boolean is3d, String userFullname, String userId,
            String userName, String tinyUrl, String statusOfChat, String statusOfSocialStream) {
        super();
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
     * Copies through the all-values constructor, so a field added to the class must also be added
     * to that constructor and to this call, or the copy leaves it at its default. The String
     * fields are immutable, so sharing their references gives an independent copy. other must not
     * be null.
     */
    public UpcomingEvent(UpcomingEvent other) {
        this(
            other.channelId,
            other.isFeatured,
            other.channelIsLive,
            other.thumbnailUrl,
            other.channelPictureFeatured,
            other.channelTitle,
            other.channelUrl,
            other.eventDescription,
            other.eventFollower,
            other.eventId,
            other.eventIsFeatured,
            other.eventLength,
            other.eventStartPst,
            other.eventTitle,
            other.followed,
            other.isPpv,
            other.is3d,
            other.userFullname,
            other.userId,
            other.userName,
            other.tinyUrl,
            other.statusOfChat,
            other.statusOfSocialStream
        );
    }
}
