/*
 * Immutable value for one stream message: sender uid and name, text, creation time in epoch
 * milliseconds (filled from createdAt.getTime()) and an optional avatar URL. equals and hashCode
 * both cover all five fields.
 */
package tv.velbedex.ve.socialstream;

import java.net.URL;

import javax.annotation.Nullable;

public class SocialStreamMessage {
    final String uid;
    final String name;
    final String message;
    final long date;
    final URL avatarImageUrl;

    public SocialStreamMessage(String uid, String name, String message, long date, @Nullable URL avatarImageUrl) {
        this.uid = uid;
        this.name = name;
        this.message = message;
        this.date = date;
        this.avatarImageUrl = avatarImageUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SocialStreamMessage that = (SocialStreamMessage) o;

        // uid, name and message are dereferenced directly, so they must be non-null; only
        // avatarImageUrl is compared null-safely.
        return uid.equals(that.uid) && date == that.date && name.equals(that.name) && message.equals(that.message) && (avatarImageUrl != null ? avatarImageUrl.equals(that.avatarImageUrl) : that.avatarImageUrl == null);

    }

    @Override
    public int hashCode() {
        int result = uid.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + message.hashCode();
        // Folds the long into an int by xoring its high and low 32 bits. For a date of 2^32 + 5
        // this gives 1 ^ 5 = 4.
        result = 31 * result + (int) (date ^ (date >>> 32));
        result = 31 * result + (avatarImageUrl != null ? avatarImageUrl.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("SocialStreamMessage{");
        sb.append("uid=").append(uid);
        sb.append(", name='").append(name).append('\'');
        sb.append(", message='").append(message).append('\'');
        sb.append(", date=").append(date);
        sb.append(", avatarImageUrl=").append(avatarImageUrl);
        sb.append('}');
        return sb.toString();
    }
}
