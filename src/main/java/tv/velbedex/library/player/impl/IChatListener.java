/*
 * Callback that receives chat state flags and one chat entry, as plain strings.
 */
package tv.velbedex.library.player.impl;

public interface IChatListener {
	public void chatData(boolean chatEnabled, boolean chatEnabledByAdmin,
			boolean statusOfBroadcast, String type, String text, String date,
			String channelTitle);
}
