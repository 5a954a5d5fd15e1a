/*
 * Immutable value pairing a media track with an optional array of selected format indices.
 * Equality, hashing and printing all use both parts.
 */
package tv.velbedex.player.internal.mediaplayer;

import java.util.Arrays;

import javax.annotation.Nullable;

import quince.Verify;

import tv.velbedex.player.api.trackselection.MediaTrack;

public final class TrackSelectionHolder
{
    public final MediaTrack   mediaTrack;
    /**
     * Null and an empty array are distinct values here, because Arrays.equals treats them as
     * unequal.
     */
    @Nullable
    public final int[] selectedFormatIndices;

    public TrackSelectionHolder(final MediaTrack mediaTrack, @Nullable final int[] selectedFormatIndices)
    {
        this.mediaTrack = Verify.verifyNotNull(mediaTrack);
        // Copies the caller's array, so changing that array afterwards does not change this
        // holder.
        this.selectedFormatIndices = selectedFormatIndices == null ? null : Arrays.copyOf(selectedFormatIndices,
                selectedFormatIndices.length);
    }

    @Override
    public final boolean equals(@Nullable final Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Compares exact classes rather than using instanceof; the class is final, so the two
        // checks agree.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final TrackSelectionHolder that = (TrackSelectionHolder) o;

        if (!mediaTrack.equals(that.mediaTrack))
        {
            return false;
        }
        return Arrays.equals(selectedFormatIndices, that.selectedFormatIndices);

    }

    @Override
    public final int hashCode()
    {
        int result = mediaTrack.hashCode();
        // Combines the same two fields that equals compares; Arrays.hashCode gives 0 for a null
        // array.
        result = 31 * result + Arrays.hashCode(selectedFormatIndices);
        return result;
    }

    @Override
    public final String toString()
    {
        return "SelectionHolder{" +
                "mediaTrack=" + mediaTrack +
                ", selectedFormatIndices=" + Arrays.toString(selectedFormatIndices) +
                '}';
    }
}
