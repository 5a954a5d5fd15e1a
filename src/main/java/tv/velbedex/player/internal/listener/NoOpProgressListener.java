/*
 * Implements ProgressListener with empty bodies, so position and duration updates in seconds, the
 * notice that duration is disabled, and completion are all ignored.
 */
package tv.velbedex.player.internal.listener;

import tv.velbedex.player.api.ProgressListener;

public class NoOpProgressListener implements ProgressListener
{
    @Override
    public void onPositionUpdated(final long sec)
    {
        // no-op
    }

    @Override
    public void onDurationUpdated(final long sec)
    {
        // no-op
    }

    @Override
    public void onDurationDisabled()
    {
        // no-op
    }

    @Override
    public void onCompleted()
    {
        // no-op
    }
}
