/*
 * Records which track is active and which format of it is currently chosen, as a track, a list of
 * formats and an index into that list. getSelectedFormat resolves the index on each call. Equality
 * includes the index, so the same track and list with a different chosen format form a different
 * selection.
 */
package tv.velbedex.player.api.trackselection;

import java.util.List;

import javax.annotation.Nullable;

public final class MediaTrackSelection {
    public final MediaTrack trackGroup;
    /**
     * Held apart from trackGroup.mediaFormats and may be a different list. The index refers to
     * this list, not to the track's.
     */
    public final List<MediaFormat> mediaFormats;
    /**
     * Not checked against the list bounds when constructed, so a bad index fails only when
     * getSelectedFormat runs.
     */
    private final int selectedFormatIndex;

    public MediaTrackSelection(MediaTrack trackGroup,
                               List<MediaFormat> mediaFormats,
                               int selectedFormatIndex) {
        if (trackGroup == null || mediaFormats == null) {
            throw new IllegalArgumentException("Parameters trackGroup and mediaFormats can not be null.");
        }

        this.trackGroup = trackGroup;
        this.mediaFormats = mediaFormats;
        this.selectedFormatIndex = selectedFormatIndex;
    }

    /**
     * Example: with formats [360p, 720p] an index of 1 returns the 720p entry, while an index of
     * -1 or 2 makes List.get throw IndexOutOfBoundsException.
     */
    public final MediaFormat getSelectedFormat() {
        return mediaFormats.get(selectedFormatIndex);
    }

    @Override
    public final boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaTrackSelection that = (MediaTrackSelection) o;

        return selectedFormatIndex == that.selectedFormatIndex
                && trackGroup.equals(that.trackGroup)
                && mediaFormats.equals(that.mediaFormats);
    }

    @Override
    public final int hashCode() {
        int result = trackGroup.hashCode();
        result = 31 * result + mediaFormats.hashCode();
        result = 31 * result + selectedFormatIndex;
        return result;
    }

    @Override
    public final String toString() {
        return "MediaTrackSelection{" +
                "trackGroup=" + trackGroup +
                ", mediaFormats=" + mediaFormats +
                ", selectedFormatIndex=" + selectedFormatIndex +
                '}';
    }
}
