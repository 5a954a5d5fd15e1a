/*
 * Holds one channel's settings as a plain mutable record: descriptive text and picture, chat room
 * and server, stream and link addresses, and social-stream options with their prefix and suffix.
 */
package tv.velbedex.velbedex.gateway;

public final class UserChannel {

    public String channelId;
    public String title;
    public String channelDescription;
    public String picture;
    public String ircRoomName;
    public String ircServer;
    public String rtmpUrl;
    public String tinyUrl;
    public String url;
    /**
     * Held by reference; no constructor here duplicates this object.
     */
    public SocialChatSettings socialChatSettings;
    public boolean socialStreamEnabled;
    public String socialStreamPrefix;
    public String socialStreamSuffix;

    public UserChannel() {

    }

    public UserChannel(String channelId, String title,
            String channelDescription, String picture, String ircRoomName,
            String ircServer, String rtmpUrl, String tinyUrl, String url, SocialChatSettings socialChatSettings,
            boolean socialStreamEnabled, String socialStreamPrefix, String socialStreamSuffix) {
        super();
        this.channelId = channelId;
        this.title = title;
        this.channelDescription = channelDescription;
        this.picture = picture;
        this.ircRoomName = ircRoomName;
        this.ircServer = ircServer;
        this.rtmpUrl = rtmpUrl;
        this.tinyUrl = tinyUrl;
        this.url = url;
        this.socialChatSettings = socialChatSettings;
        this.socialStreamEnabled = socialStreamEnabled;
        this.socialStreamPrefix = socialStreamPrefix;
        this.socialStreamSuffix = socialStreamSuffix;
    }

    /**
     * Shallow copy: the String fields are immutable, but socialChatSettings is the same instance
     * as in other, so changing that object through one copy is seen in the other.
     */
    public UserChannel(UserChannel other) {
        this(
            other.channelId,
            other.title,
            other.channelDescription,
            other.picture,
            other.ircRoomName,
            other.ircServer,
            other.rtmpUrl,
            other.tinyUrl,
            other.url,
            other.socialChatSettings,
            other.socialStreamEnabled,
            other.socialStreamPrefix,
            other.socialStreamSuffix
        );
    }
}
