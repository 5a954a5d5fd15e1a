/*
 * Immutable record of one event together with the user and channel it belongs to, built through a
 * single constructor that stores every argument as given. All twenty fields are public and final.
 * equals and hashCode both cover all of them, so two instances match only when every value
 * matches, and they can serve as set members or map keys. The class is Serializable, and its URL
 * and URI fields are serializable types too.
 */
package tv.velbedex.list.internal.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.net.URI;
import java.net.URL;

import javax.annotation.Nullable;

public class GwEvent implements Serializable {
    public final long eventId;
    public final String eventStartPst;
    /**
     * Numeric start instant, held alongside the string form in eventStartPst. Nothing here checks
     * that the two agree.
     */
    public final long eventStartUtcTs;
    public final long eventLength;
    public final String eventTitle;
    public final boolean eventIsFeatured;
    public final long eventFollower;
    public final long userId;
    public final String userName;
    public final long channelId;
    public final String channelTitle;
    public final boolean channelIsLive;
    public final boolean channelIsFeatured;
    public final boolean statusOfChat;
    public final boolean statusOfSocialStream;
    public final URL channelUrl;
    /**
     * May be null. equals treats two nulls as equal, and hashCode adds 0 for null, as it does for
     * every other nullable field.
     */
    @Nullable public final URL channelPicture;
    @Nullable public final URI channelPictureFeatured;
    /**
     * Gson's SerializedName reads the JSON key userFullname, with a lower-case n, into this field.
     * The field can be renamed only while the annotation keeps that key.
     */
    @SerializedName("userFullname") @Nullable public final String userFullName;
    @Nullable public final String eventDescription;

    /**
     * Assigns each argument unchecked and uncopied. Many neighbouring parameters share a type
     * (long, boolean, String), so swapping two of them still compiles and silently stores values
     * in the wrong fields.
     */
    public GwEvent(long eventId, String eventStartPst, long eventStartUtcTs, long eventLength, String eventTitle, boolean eventIsFeatured, long eventFollower, long userId, String userName, long channelId, String channelTitle, boolean channelIsLive, boolean channelIsFeatured, boolean statusOfChat, boolean statusOfSocialStream, @Nullable URL channelUrl, @Nullable URL channelPicture, @Nullable URI channelPictureFeatured, @Nullable String userFullName, @Nullable String eventDescription) {
        this.eventId = eventId;
        this.eventStartPst = eventStartPst;
        this.eventStartUtcTs = eventStartUtcTs;
        this.eventLength = eventLength;
        this.eventTitle = eventTitle;
        this.eventIsFeatured = eventIsFeatured;
        this.eventFollower = eventFollower;
        this.userId = userId;
        this.userName = userName;
        this.channelId = channelId;
        this.channelTitle = channelTitle;
        this.channelIsLive = channelIsLive;
        this.channelIsFeatured = channelIsFeatured;
        this.statusOfChat = statusOfChat;
        this.statusOfSocialStream = statusOfSocialStream;
        this.channelUrl = channelUrl;
        this.channelPicture = channelPicture;
        this.channelPictureFeatured = channelPictureFeatured;
        this.userFullName = userFullName;
        this.eventDescription = eventDescription;
    }

    @Override
    public boolean equals(@Nullable final Object o) {
        if (this == o) return true;
        // Uses getClass instead of instanceof, so an instance of a subclass never equals a plain
        // GwEvent. This keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;

        final GwEvent event = (GwEvent) o;

        // Primitive fields are compared first because they are cheap. The first mismatch returns
        // false without checking the rest.
        if (eventId != event.eventId) return false;
        if (eventStartUtcTs != event.eventStartUtcTs) return false;
        if (eventLength != event.eventLength) return false;
        if (eventIsFeatured != event.eventIsFeatured) return false;
        if (eventFollower != event.eventFollower) return false;
        if (userId != event.userId) return false;
        if (channelId != event.channelId) return false;
        if (channelIsLive != event.channelIsLive) return false;
        if (channelIsFeatured != event.channelIsFeatured) return false;
        if (statusOfChat != event.statusOfChat) return false;
        if (statusOfSocialStream != event.statusOfSocialStream) return false;
        // Null-safe comparison: two nulls match, and null against a value does not.
        if (eventStartPst != null ? !eventStartPst.equals(event.eventStartPst) : event.eventStartPst != null) return false;
        if (eventTitle != null ? !eventTitle.equals(event.eventTitle) : event.eventTitle != null) return false;
        if (userName != null ? !userName.equals(event.userName) : event.userName != null) return false;
        if (channelTitle != null ? !channelTitle.equals(event.channelTitle) : event.channelTitle != null) return false;
        if (channelUrl != null ? !channelUrl.equals(event.channelUrl) : event.channelUrl != null) return false;
        if (channelPicture != null ? !channelPicture.equals(event.channelPicture) : event.channelPicture != null) return false;
        if (channelPictureFeatured != null ? !channelPictureFeatured.equals(event.channelPictureFeatured) : event.channelPictureFeatured != null) return false;
        if (userFullName != null ? !userFullName.equals(event.userFullName) : event.userFullName != null) return false;
        return eventDescription != null ? eventDescription.equals(event.eventDescription) : event.eventDescription == null;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, as Long.hashCode
        // does. For example, 0x100000002 gives 1 ^ 2 = 3.
        int result = (int) (eventId ^ (eventId >>> 32));
        // Each step multiplies by 31 and then adds the next field's hash, so field order changes
        // the result. A field added to equals must also be added here, or equal objects could hash
        // differently.
        result = 31 * result + (eventStartPst != null ? eventStartPst.hashCode() : 0);
        result = 31 * result + (int) (eventStartUtcTs ^ (eventStartUtcTs >>> 32));
        result = 31 * result + (int) (eventLength ^ (eventLength >>> 32));
        result = 31 * result + (eventTitle != null ? eventTitle.hashCode() : 0);
        // A boolean contributes 1 for true and 0 for false.
        result = 31 * result + (eventIsFeatured ? 1 : 0);
        result = 31 * result + (int) (eventFollower ^ (eventFollower >>> 32));
        result = 31 * result + (int) (userId ^ (userId >>> 32));
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + (int) (channelId ^ (channelId >>> 32));
        result = 31 * result + (channelTitle != null ? channelTitle.hashCode() : 0);
        result = 31 * result + (channelIsLive ? 1 : 0);
        result = 31 * result + (channelIsFeatured ? 1 : 0);
        result = 31 * result + (statusOfChat ? 1 : 0);
        result = 31 * result + (statusOfSocialStream ? 1 : 0);
        result = 31 * result + (channelUrl != null ? channelUrl.hashCode() : 0);
        result = 31 * result + (channelPicture != null ? channelPicture.hashCode() : 0);
        result = 31 * result + (channelPictureFeatured != null ? channelPictureFeatured.hashCode() : 0);
        result = 31 * result + (userFullName != null ? userFullName.hashCode() : 0);
        result = 31 * result + (eventDescription != null ? eventDescription.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Debug text listing every field. A null field prints as the word null, and the numeric
        // timestamp is wrapped in quotes like the strings.
        return "GwEvent{" +
                "eventId=" + eventId +
                ", eventStartPst='" + eventStartPst + '\'' +
                ", eventStartUtcTs='" + eventStartUtcTs + '\'' +
                ", eventLength=" + eventLength +
                ", eventTitle='" + eventTitle + '\'' +
                ", eventIsFeatured=" + eventIsFeatured +
                ", eventFollower=" + eventFollower +
                ", userId=" + userId +
                ", userName='" + userName + '\'' +
                ", channelId=" + channelId +
                ", channelTitle='" + channelTitle + '\'' +
                ", channelIsLive=" + channelIsLive +
                ", channelIsFeatured=" + channelIsFeatured +
                ", statusOfChat=" + statusOfChat +
                ", statusOfSocialStream=" + statusOfSocialStream +
                ", channelUrl=" + channelUrl +
                ", channelPicture=" + channelPicture +
                ", channelPictureFeatured=" + channelPictureFeatured +
                ", userFullName='" + userFullName + '\'' +
                ", eventDescription='" + eventDescription + '\'' +
                '}';
    }
}
