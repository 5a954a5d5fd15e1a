/*
 * One selectable track, made of its media kind and the formats it can be played in, compared by
 * content. The constructor only rejects nulls and keeps the given list reference, so later changes
 * to that list show through this object.
 */
package tv.velbedex.player.api.trackselection;

import java.util.List;

import javax.annotation.Nullable;

public class MediaTrack {
    public final List<MediaFormat> mediaFormats;
    public final TrackType trackType;

    public MediaTrack(List<MediaFormat> mediaFormats, TrackType trackType) {
        if (mediaFormats == null || trackType == null) {
            throw new IllegalArgumentException("Parameters mediaFormats and trackType can not be null.");
        }

        this.mediaFormats = mediaFormats;
        this.trackType = trackType;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaTrack that = (MediaTrack) o;

        // The kind is compared by identity and the formats with List.equals, so the same formats
        // in a different order make a different track.
        return trackType == that.trackType && mediaFormats.equals(that.mediaFormats);
    }

    @Override
    public int hashCode() {
        int result = trackType.hashCode();
        result = 31 * result + mediaFormats.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "MediaTrack{" +
                "trackType=" + trackType +
                ", mediaFormats=" + mediaFormats +
                '}';
    }

    /**
     * Kind of media a track carries. MediaPlayerModuleBase also uses it to name the renderer when
     * selecting a default track or disabling one.
     */
    public enum TrackType {
        Video,
        Audio,
        Text
    }
}
