/*
 * Snapshot of the tracks in the current media, split by kind into video, audio and text lists.
 * MediaPlayerModuleBase forwards it to its listener when the tracks change. Each list is required
 * but may be empty, and each is stored by reference. Equality and hashing depend on the contents
 * of all three lists, slot by slot.
 */
package tv.velbedex.player.api.trackselection;

import java.util.List;

import javax.annotation.Nullable;

public final class MediaTrackGroupHolder {
    public final List<MediaTrack> videoTracks;
    public final List<MediaTrack> audioTracks;
    public final List<MediaTrack> textTracks;

    public MediaTrackGroupHolder(List<MediaTrack> videoTracks,
                                 List<MediaTrack> audioTracks,
                                 List<MediaTrack> textTracks) {
        // Any null list throws IllegalArgumentException, so media without subtitles must pass an
        // empty text list.
        if (videoTracks == null || audioTracks == null || textTracks == null) {
            throw new IllegalArgumentException(
                    "Parameters videoTracks, audioTracks and textTracks can not be null."
            );
        }

        this.videoTracks = videoTracks;
        this.audioTracks = audioTracks;
        this.textTracks = textTracks;
    }

    @Override
    public final boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaTrackGroupHolder that = (MediaTrackGroupHolder) o;

        return videoTracks.equals(that.videoTracks)
                && audioTracks.equals(that.audioTracks)
                && textTracks.equals(that.textTracks);
    }

    @Override
    public final int hashCode() {
        // Uses the same 31-multiplier scheme as the other value types. Holders with equal lists in
        // the same slots hash alike, while swapping the audio and text lists normally changes the
        // hash.
        int result = videoTracks.hashCode();
        result = 31 * result + audioTracks.hashCode();
        result = 31 * result + textTracks.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "MediaTrackGroupHolder{" +
                "videoTracks=" + videoTracks +
                ", audioTracks=" + audioTracks +
                ", textTracks=" + textTracks +
                '}';
    }
}
