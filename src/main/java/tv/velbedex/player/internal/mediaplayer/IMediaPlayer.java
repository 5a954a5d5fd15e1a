/*
 * Defines the commands a playback engine accepts, generic over the display type T it renders onto.
 * These cover playback control with seeking in seconds, loading a stream, buffering, attaching and
 * detaching a display, muting, and choosing or disabling tracks per track type. The nested
 * NoMediaPlayer fills the slot when no engine is set.
 */
package tv.velbedex.player.internal.mediaplayer;

import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.internal.StreamHolder;

public interface IMediaPlayer<T>
{
    void start();

    void pause();

    void seek(long sec);

    void stop();

    void setResource(StreamHolder streamHolder);

    void startBuffering();

    void destroy();

    void setDisplay(T display);

    void removeDisplay();

    void mute();

    void unMute();

    /**
     * The holder names one track and, optionally, which of its format indices to use.
     */
    void selectTrack(TrackSelectionHolder trackSelection);

    void selectDefaultTrack(MediaTrack.TrackType trackType);

    /**
     * Acts on a whole track type, not on a single track as selectTrack does.
     */
    void disableRenderer(MediaTrack.TrackType trackType);

    /**
     * Every method of this placeholder throws IllegalStateException, so a command sent before a
     * real player is in place fails at once instead of being ignored.
     */
    final class NoMediaPlayer<T> implements IMediaPlayer<T>
    {
        /**
         * Single throw point shared by all overrides, so each one reports the same message.
         */
        private void noMediaPlayer()
        {
            throw new IllegalStateException("No media player was set.");
        }

        @Override
        public final void start()
        {
            noMediaPlayer();
        }

        @Override
        public final void pause()
        {
            noMediaPlayer();
        }

        @Override
        public final void seek(final long sec)
        {
            noMediaPlayer();
        }

        @Override
        public final void stop()
        {
            noMediaPlayer();
        }

        @Override
        public final void setResource(final StreamHolder streamHolder)
        {
            noMediaPlayer();
        }

        @Override
        public final void startBuffering()
        {
            noMediaPlayer();
        }

        @Override
        public final void destroy()
        {
            noMediaPlayer();
        }

        @Override
        public final void setDisplay(final T display)
        {
            noMediaPlayer();
        }

        @Override
        public final void removeDisplay()
        {
            noMediaPlayer();
        }

        @Override
        public final void mute()
        {
            noMediaPlayer();
        }

        @Override
        public final void unMute()
        {
            noMediaPlayer();
        }

        @Override
        public final void selectTrack(final TrackSelectionHolder trackSelection)
        {
            noMediaPlayer();
        }

        @Override
        public final void selectDefaultTrack(final MediaTrack.TrackType trackType)
        {
            noMediaPlayer();
        }

        @Override
        public final void disableRenderer(final MediaTrack.TrackType trackType)
        {
            noMediaPlayer();
        }
    }
}
