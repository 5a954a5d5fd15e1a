/*
 * Serializable record of one media entry: id, thumbnail URLs, owner, stats, title and description
 * are required, while status, picture and the two dates may be null. equals and hashCode cover
 * every field, so two instances are equal only when all ten match. MediaItem carries one of these
 * as its data.
 */
package tv.velbedex.api.data.media;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nullable;

import tv.velbedex.api.data.ChannelStats;
import tv.velbedex.api.data.ChannelStatus;

public class MediaData implements Serializable {

    public final long id;
    public final Map<String, URL> thumbnail;
    public final MediaOwner owner;
    public final ChannelStats stats;
    public final String title;
    public final String description;
    @Nullable public final ChannelStatus status;
    @Nullable public final Map<String, URL> picture;
    @Nullable public final Date createdAt;
    @Nullable public final Date streamStartedAt;

    public MediaData(final long id, final Map<String, URL> thumbnail, final MediaOwner owner, final ChannelStats stats,
                     final String title, final String description, @Nullable final ChannelStatus status,
                     @Nullable final Map<String, URL> picture, @Nullable final Date createdAt,
                     @Nullable final Date streamStartedAt) {
        this.id = id;
        this.thumbnail = thumbnail;
        this.owner = owner;
        this.stats = stats;
        this.title = title;
        this.description = description;
        this.status = status;
        this.picture = picture;
        // Date objects are mutable and the constructor keeps the caller's references, so later
        // changes to those dates show through here and in equals and hashCode.
        this.createdAt = createdAt;
        this.streamStartedAt = streamStartedAt;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final MediaData mediaData = (MediaData) o;

        // Required fields are compared with equals directly, so a null there throws
        // NullPointerException; status is compared by reference with ==, and the nullable fields
        // use the null-safe form in which two nulls match.
        return id == mediaData.id
                && thumbnail.equals(mediaData.thumbnail)
                && owner.equals(mediaData.owner)
                && stats.equals(mediaData.stats)
                && title.equals(mediaData.title)
                && description.equals(mediaData.description)
                && status == mediaData.status
                && (picture != null ? picture.equals(mediaData.picture) : mediaData.picture == null)
                && (createdAt != null ? createdAt.equals(mediaData.createdAt) : mediaData.createdAt == null)
                && (streamStartedAt != null ? streamStartedAt.equals(mediaData.streamStartedAt) : mediaData.streamStartedAt == null);
    }

    @Override public int hashCode() {
        // Folds the 64-bit id into an int by XORing its high and low halves; for example id
        // 0x100000002 gives 0x100000003 after the XOR, which the cast cuts to 3.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + thumbnail.hashCode();
        result = 31 * result + owner.hashCode();
        result = 31 * result + stats.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + description.hashCode();
        // Each nullable field contributes 0 when null, in step with equals, where two nulls count
        // as equal.
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (picture != null ? picture.hashCode() : 0);
        result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
        result = 31 * result + (streamStartedAt != null ? streamStartedAt.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // title and description are wrapped in single quotes; every other field is printed through
        // its own toString.
        return "MediaData{" +
                "id=" + id +
                ", thumbnail=" + thumbnail +
                ", owner=" + owner +
                ", stats=" + stats +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", status=" + status +
                ", picture=" + picture +
                ", createdAt=" + createdAt +
                ", streamStartedAt=" + streamStartedAt +
                '}';
    }
}
