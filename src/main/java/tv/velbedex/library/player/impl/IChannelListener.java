/*
 * Callback that receives the full Channel information.
 */
package tv.velbedex.library.player.impl;

import tv.velbedex.library.player.data.Channel;

public interface IChannelListener {
	public void onChannelInfo(Channel fullChannelInfo);
}
