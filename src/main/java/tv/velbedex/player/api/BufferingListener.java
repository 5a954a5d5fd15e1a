package tv.velbedex.player.api;

/**
 * Registers player state changes for buffering events.
 */
public interface BufferingListener
{
	/**
	 * Indicates that player has started to buffer data.
	 */
	void onBufferingStarted();

	/**
	 * Indicates that player has finished the buffering process.
	 */
	void onBufferingStopped();
}
