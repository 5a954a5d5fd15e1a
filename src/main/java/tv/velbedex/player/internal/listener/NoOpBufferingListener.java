/*
 * Implements BufferingListener with empty callbacks, so the start and stop of buffering are both
 * ignored.
 */
package tv.velbedex.player.internal.listener;

import tv.velbedex.player.api.BufferingListener;

public class NoOpBufferingListener implements BufferingListener
{
    @Override
    public void onBufferingStarted()
    {
        // no-op
    }

    @Override
    public void onBufferingStopped()
    {
        // no-op
    }
}
