/*
 * Implements ViewerCountListener with empty bodies, so current and total viewer counts and the
 * notices that either count is disabled are all ignored.
 */
package tv.velbedex.player.internal.listener;

import tv.velbedex.player.api.ViewerCountListener;

public class NoOpViewerCountListener implements ViewerCountListener
{
    @Override
    public void onCurrentViewersUpdated(long currentViewers)
    {
        // no-op
    }

    @Override
    public void onCurrentViewersDisabled()
    {

    }

    @Override
    public void onTotalViewersUpdated(long totalViewers)
    {
        // no-op
    }

    @Override
    public void onTotalViewersDisabled()
    {

    }
}
