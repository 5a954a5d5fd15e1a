package tv.velbedex.player.api;

/**
 * Registers callbacks for viewer counter specific data changes.
 */
public interface ViewerCountListener
{
	/**
	 * Indicates that current viewers data is unavailable for the content.
	 */
	void onCurrentViewersDisabled();

	/**
	 * Current viewers count changed.
	 * @param currentViewers Currently watching viewers in long.
	 */
	void onCurrentViewersUpdated(final long currentViewers);

	/**
	 * Indicates that total viewers data is unavailable for the content.
	 */
	void onTotalViewersDisabled();

	/**
	 * Total viewers count changed.
	 * @param totalViewers Playback amount in long.
	 */
	void onTotalViewersUpdated(final long totalViewers);
}
