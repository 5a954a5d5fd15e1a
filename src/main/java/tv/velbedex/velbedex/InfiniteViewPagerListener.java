/*
 * Receives a channel carousel's settled page changes and channel selections.
 */
package tv.velbedex.velbedex;

import tv.velbedex.library.player.data.Channel;

public interface InfiniteViewPagerListener {
	void onPageChanged(int index, Channel channel);
	void onPageSelected(int index, Channel channel);
}
