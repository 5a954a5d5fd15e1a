/*
 * Immutable description of one media item: its type and id, title, creation text, two image URLs,
 * and an optional length, start text, view counts and channel status. Values enter through the
 * constructor unchecked. equals and hashCode cover all eleven fields, and the nested two-value
 * enum supplies the optional status.
 */
package tv.velbedex.list.internal.data;

import java.io.Serializable;
import java.net.URL;

import javax.annotation.Nullable;

import tv.velbedex.api.data.media.MediaType;

public class GwMedia implements Serializable {
    public final MediaType mediaType;

    public final long mediaId;
    public final String title;
    public final String createdAt;

    public final URL thumbnailUrl;
    public final URL tinyUrl;

    /**
     * Boxed so that absence is null rather than 0. The same holds for liveViews and totalViews.
     */
    @Nullable public final Float videoLength;

    @Nullable public final String startedAt;

    @Nullable public final Long liveViews;
    @Nullable public final Long totalViews;
    /**
     * Null when no status is given. hashCode counts a null status as 0.
     */
    @Nullable public final GwMediaChannelStatus status;

    public GwMedia(MediaType mediaType, long mediaId, String title, String createdAt, URL thumbnailUrl, URL tinyUrl, @Nullable Float videoLength, @Nullable String startedAt, @Nullable Long liveViews, @Nullable Long totalViews, @Nullable GwMediaChannelStatus status) {
        this.mediaType = mediaType;
        this.mediaId = mediaId;
        this.title = title;
        this.createdAt = createdAt;
        this.thumbnailUrl = thumbnailUrl;
        this.tinyUrl = tinyUrl;
        this.videoLength = videoLength;
        this.startedAt = startedAt;
        this.liveViews = liveViews;
        this.totalViews = totalViews;
        this.status = status;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GwMedia gwMedia = (GwMedia) o;

        if (mediaId != gwMedia.mediaId) return false;
        // Compared by reference, so only the identical MediaType instance matches.
        if (mediaType != gwMedia.mediaType) return false;
        if (title != null ? !title.equals(gwMedia.title) : gwMedia.title != null) return false;
        if (createdAt != null ? !createdAt.equals(gwMedia.createdAt) : gwMedia.createdAt != null)
            return false;
        if (thumbnailUrl != null ? !thumbnailUrl.equals(gwMedia.thumbnailUrl) : gwMedia.thumbnailUrl != null)
            return false;
        if (tinyUrl != null ? !tinyUrl.equals(gwMedia.tinyUrl) : gwMedia.tinyUrl != null)
            return false;
        // Float.equals compares bit patterns, so NaN equals NaN, while 0.0f and -0.0f are unequal.
        if (videoLength != null ? !videoLength.equals(gwMedia.videoLength) : gwMedia.videoLength != null)
            return false;
        if (startedAt != null ? !startedAt.equals(gwMedia.startedAt) : gwMedia.startedAt != null)
            return false;
        if (liveViews != null ? !liveViews.equals(gwMedia.liveViews) : gwMedia.liveViews != null)
            return false;
        if (totalViews != null ? !totalViews.equals(gwMedia.totalViews) : gwMedia.totalViews != null)
            return false;
        // Enum constants are singletons, so == suffices and also handles null on either side.
        return status == gwMedia.status;

    }

    @Override
    public int hashCode() {
        // Starts from mediaType's hash, then folds in each remaining field with factor 31. mediaId
        // is reduced to 32 bits by XOR of its high and low halves.
        int result = mediaType != null ? mediaType.hashCode() : 0;
        result = 31 * result + (int) (mediaId ^ (mediaId >>> 32));
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (createdAt != null ? createdAt.hashCode() : 0);
        result = 31 * result + (thumbnailUrl != null ? thumbnailUrl.hashCode() : 0);
        result = 31 * result + (tinyUrl != null ? tinyUrl.hashCode() : 0);
        result = 31 * result + (videoLength != null ? videoLength.hashCode() : 0);
        result = 31 * result + (startedAt != null ? startedAt.hashCode() : 0);
        result = 31 * result + (liveViews != null ? liveViews.hashCode() : 0);
        result = 31 * result + (totalViews != null ? totalViews.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "GwMedia{" +
                "mediaType=" + mediaType +
                ", mediaId=" + mediaId +
                ", title='" + title + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", thumbnailUrl=" + thumbnailUrl +
                ", tinyUrl=" + tinyUrl +
                ", videoLength=" + videoLength +
                ", startedAt='" + startedAt + '\'' +
                ", liveViews=" + liveViews +
                ", totalViews=" + totalViews +
                ", status=" + status +
                '}';
    }

    /**
     * Status values compared by identity in equals. A null status on GwMedia means neither value
     * applies.
     */
    public enum GwMediaChannelStatus {
        LIVE,
        OFFLINE
    }
}
