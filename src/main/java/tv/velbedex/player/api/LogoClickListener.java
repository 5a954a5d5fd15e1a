package tv.velbedex.player.api;

import java.net.URI;

/**
 * Registers click events on player logo.
 */
public interface LogoClickListener
{
	/**
	 * Indicates that player logo has been clicked.
	 * @param linkUri Url to be opened.
	 */
	void onLogoClick(final URI linkUri);
}
