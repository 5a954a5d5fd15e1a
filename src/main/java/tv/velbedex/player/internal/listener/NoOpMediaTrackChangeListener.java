/*
 * Implements MediaTrackChangeListener with empty bodies, so changes to the available track groups,
 * to the chosen video, audio or text track, and to the video format are all discarded. The class
 * and its methods are final, so no subclass can react to some of these events.
 */
package tv.velbedex.player.internal.listener;

import javax.annotation.Nullable;

import tv.velbedex.player.api.MediaTrackChangeListener;
import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;

public final class NoOpMediaTrackChangeListener implements MediaTrackChangeListener
{
    @Override
    public final void onMediaTracksChanged(final MediaTrackGroupHolder mediaTracks)
    {
        // no-op
    }

    /**
     * A null selection is allowed here, as in the next two methods, and is ignored like any other.
     */
    @Override
    public final void onVideoTrackSelectionChanged(@Nullable final MediaTrackSelection selection)
    {
        // no-op
    }

    @Override
    public final void onAudioTrackSelectionChanged(@Nullable final MediaTrackSelection selection)
    {
        // no-op
    }

    @Override
    public final void onTextTrackSelectionChanged(@Nullable final MediaTrackSelection selection)
    {
        // no-op
    }

    @Override
    public final void onVideoFormatChanged(final MediaFormat videoFormat)
    {
        // no-op
    }
}
