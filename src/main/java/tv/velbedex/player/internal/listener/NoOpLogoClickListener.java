/*
 * Implements LogoClickListener with an empty handler, so a logo click and its link are ignored.
 */
package tv.velbedex.player.internal.listener;

import java.net.URI;

import tv.velbedex.player.api.LogoClickListener;

public class NoOpLogoClickListener implements LogoClickListener
{
    @Override
    public void onLogoClick(final URI link)
    {
        // no-op
    }
}
