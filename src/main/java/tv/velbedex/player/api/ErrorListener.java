package tv.velbedex.player.api;

/**
 * Registers player specific error callbacks.
 */
public interface ErrorListener
{
	/**
	 * Called when player could not connect to the server.
	 */
	void onConnectionError();

	/**
	 * Called when the API-key is not valid at the current player initialization.
	 */
	void onInvalidApiKey();

	/**
	 * Called when the playable content does not exist on the server.
	 */
	void onNoSuchContent();

	/**
	 * Called when an unknown error happened.
	 */
	void onUnknownError();

	/**
	 * Called when the content is not playable.
	 */
	void onContentNotPlayable();

	/**
	 * Called when the content is geo locked.
	 */
	void onGeoLock();

	/**
	 * Called when the content is hash locked.
	 */
	void onHashLock();

	/**
	 * Called when access to the content is restricted.
	 */
	void onRestricted();

	/**
	 * Called when the content is age locked.
	 */
	void onAgeLock();

	/**
	 * Called when the content is password locked.
	 */
	void onPasswordLock();

	/**
	 * Called when the viewer hour limit denies playback.
	 */
	void onViewerHourLimitLock();
}
