package tv.velbedex.player.api;

/**
 * Registers player progress changes for live and recorded contents.
 */
public interface ProgressListener
{
	/**
	 * Indicates that actual player position has changed.
	 * @param position Playback position in milliseconds.
	 */
	void onPositionUpdated(final long position);

	/**
	 * Indicates that actual player duration data has changed.
	 * @param duration Duration of the player in milliseconds.
	 */
	void onDurationUpdated(final long duration);

	/**
	 * Indicates that player has reached the end of the actual content.
	 */
	void onCompleted();

	/**
	 * Indicates that duration is not available.
	 */
	void onDurationDisabled();
}
