/*
 * Player subclass that passes every constructor argument unchanged to Player and then hides the
 * watermark through PLManager.
 */
package tv.velbedex.player.helper;

import android.content.Context;

import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.impl.LogoHandlerListener;
import tv.velbedex.library.player.impl.PLManager;
import tv.velbedex.library.player.impl.Player;

public final class VelbedexPlayer extends Player {

	public VelbedexPlayer(
		Context context,
		String userId,
		String sessionId,
		Channel.ChannelType channelType,
		long channelId,
		String channelPassword,
		final LogoHandlerListener logoHandlerListener) {
		super(context, userId, sessionId, channelType, channelId, channelPassword, logoHandlerListener);
			
		// Runs only after the superclass constructor has returned, so the static call always
		// follows Player's own setup for this instance.
		PLManager.showWaterMark(false);
	}

}
