/*
 * Receives one callback per PlayState subclass through PlayState.apply.
 */
package tv.velbedex.player.internal;

public interface PlayStateHandler {
    void onInitialized();

    void onPaused();

    void onPlaying();

    void onReady();

    void onStopped();

    void onWaitForContent();
}
