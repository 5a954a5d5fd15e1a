/*
 * Forwards the player library's buffering start and stop events to the player's playback controls
 * listener.
 */
package tv.velbedex.objects.playerfragment.playerliblistener;

import tv.velbedex.objects.playerfragment.PlayerController;
import tv.velbedex.player.api.BufferingListener;

/**
 * Shows the progress bar while the player buffers and gives the controls back afterwards.
 */
public class BufferingListenerImpl implements BufferingListener {

    private final PlayerController.PlaybackControlsListener playbackControlsListener;

    public BufferingListenerImpl(final PlayerController.PlaybackControlsListener playbackControlsListener) {
        this.playbackControlsListener = playbackControlsListener;
    }

    @Override
    public void onBufferingStarted() {
        playbackControlsListener.showProgressBar();
    }

    @Override
    public void onBufferingStopped() {
        // Stopping is passed on as its own event rather than as a progress bar hide, so the
        // listener decides what to restore.
        playbackControlsListener.onBufferingStopped();
    }
}
