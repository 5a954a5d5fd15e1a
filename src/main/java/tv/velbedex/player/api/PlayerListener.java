package tv.velbedex.player.api;

/**
 * Registers player state-change callbacks.
 */
public interface PlayerListener
{
	/**
	 * Indicates that player has been initialized.
	 */
	void onInitialized();

	/**
	 * Indicates when playing has started.
	 */
	void onPlaying();

	/**
	 * Indicates when playing has been paused.
	 */
	void onPaused();

	/**
	 * Indicates when playing has been stopped.
	 */
	void onStopped();

	/**
	 * Indicates that player is waiting for content.
	 */
	void onWaitingForContent();

	/**
	 * Indicates that content is available after <code>{@link #onWaitingForContent()}</code>.
	 */
	void onContentReady();
}
