/*
 * Pairs a MediaFormat with where ExoPlayer holds it: a track group index and a format index within
 * that group. Value equality over all three fields lets equal bindings be matched in lists or
 * maps.
 */
package tv.velbedex.player.android.internal.mediaplayer.exo.trackselection;

import javax.annotation.Nullable;

import tv.velbedex.player.api.trackselection.MediaFormat;

class ExoFormatBinder {

    final int exoTrackGroupIndex;
    final int exoFormatIndex;
    final MediaFormat mediaFormat;

    public ExoFormatBinder(int exoTrackGroupIndex, int exoFormatIndex, MediaFormat mediaFormat) {
        this.exoTrackGroupIndex = exoTrackGroupIndex;
        this.exoFormatIndex = exoFormatIndex;
        this.mediaFormat = mediaFormat;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ExoFormatBinder that = (ExoFormatBinder) o;

        if (exoTrackGroupIndex != that.exoTrackGroupIndex) return false;
        if (exoFormatIndex != that.exoFormatIndex) return false;
        // mediaFormat is non-null under the package defaults, so no null check is made before
        // equals.
        return mediaFormat.equals(that.mediaFormat);
    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier mix; for indices 1 and 2 the first two steps give 31 * 1 + 2 = 33
        // before the format's hash is added.
        int result = exoTrackGroupIndex;
        result = 31 * result + exoFormatIndex;
        result = 31 * result + mediaFormat.hashCode();
        return result;
    }
}
