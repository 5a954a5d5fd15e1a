/*
 * Placeholder PlayerListener whose every state callback throws IllegalStateException. This covers
 * initialization, content ready, playing, pausing, waiting for content and stopping. A state
 * change reported before a real listener is set therefore fails at once instead of going
 * unnoticed.
 */
package tv.velbedex.player.internal.listener;

import tv.velbedex.player.api.PlayerListener;

public final class NotSetPlayerListener implements PlayerListener
{
    /**
     * One message for all six callbacks, pointing at setPlayerListener.
     */
    private static final String MESSAGE = "PlayerListener should have been set by now. Call setPlayerListener first!";

    @Override
    public final void onInitialized()
    {
        throw new IllegalStateException(MESSAGE);
    }

    @Override
    public final void onStopped()
    {
        throw new IllegalStateException(MESSAGE);
    }

    @Override
    public final void onContentReady()
    {
        throw new IllegalStateException(MESSAGE);
    }

    @Override
    public final void onPlaying()
    {
        throw new IllegalStateException(MESSAGE);
    }

    @Override
    public final void onPaused()
    {
        throw new IllegalStateException(MESSAGE);
    }

    @Override
    public final void onWaitingForContent()
    {
        throw new IllegalStateException(MESSAGE);
    }
}
