/*
 * Forwards each play-state callback unchanged to the PlayerListener given at construction, keeping
 * no state of its own.
 */
package tv.velbedex.player.internal;

import tv.velbedex.player.api.PlayerListener;

public class PlayStateHandlerImpl implements PlayStateHandler {
    private final PlayerListener playerListener;

    public PlayStateHandlerImpl(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    @Override
    public void onInitialized() {
        playerListener.onInitialized();
    }

    @Override
    public void onStopped() {
        playerListener.onStopped();
    }

    @Override
    public void onReady() {
        // The ready state maps to the listener's content-ready callback.
        playerListener.onContentReady();
    }

    @Override
    public void onPaused() {
        playerListener.onPaused();
    }

    @Override
    public void onPlaying() {
        playerListener.onPlaying();
    }

    @Override
    public void onWaitForContent() {
        // The wait-for-content state maps to the listener's waiting-for-content callback.
        playerListener.onWaitingForContent();
    }
}
