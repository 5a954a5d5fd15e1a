/*
 * Wraps a content player listener so that playing and paused events from the content player are
 * held back until the ad finishes, keeping only the latest of the two, which onAdFinished then
 * replays once. Other lifecycle events pass straight through, and callOnPlaying and callOnPaused
 * let the ad side report ad state to the same listener without the hold.
 */
package velbedex.ad.player;

import tv.velbedex.player.api.PlayerListener;

class PlayerListenerAdapter implements PlayerListener {
    private final PlayerListener listener;
    private boolean adFinished;
    private boolean playingCallback;
    private boolean pausedCallback;

    PlayerListenerAdapter(PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onInitialized() {
        listener.onInitialized();
    }

    @Override
    public void onWaitingForContent() {
        listener.onWaitingForContent();
    }

    @Override
    public void onContentReady() {
        listener.onContentReady();
    }

    @Override
    public void onPlaying() {
        if (adFinished) {
            listener.onPlaying();
        } else {
            // Each held event clears the other flag, so only the most recent state survives until
            // onAdFinished.
            playingCallback = true;
            pausedCallback = false;
        }
    }

    @Override
    public void onPaused() {
        if (adFinished) {
            listener.onPaused();
        } else {
            playingCallback = false;
            pausedCallback = true;
        }
    }

    @Override
    public void onStopped() {
        listener.onStopped();
        // Clearing here means a stop during the ad leaves nothing to replay when the ad finishes.
        playingCallback = false;
        pausedCallback = false;
    }

    public void callOnPlaying() {
        listener.onPlaying();
    }

    public void callOnPaused() {
        listener.onPaused();
    }

    // Delivers the last content state that was held back while the ad was running.
    void onAdFinished() {
        adFinished = true;
        if (playingCallback) {
            listener.onPlaying();
        } else if (pausedCallback) {
            listener.onPaused();
        }
    }
}
