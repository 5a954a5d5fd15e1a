package tv.velbedex.android.chat2.internal.socket;

/** A simple WebSocket client interface */
public interface WebSocketClient {

	/** Set listener. Must be set before calling connect */
	void setListener(tv.velbedex.geisha.WebSocketClient.Listener listener);

	/**
	 * Connect to a WebSockets server using the specified token.
	 *
	 * @param url The WebSockets server
	 * @param channel The channel (room)
	 * @param token The token to be used for authentication
	 */
	void connect(String url, String channel, String token);

	/** Disconnect from server */
	void disconnect();

	/** Send a message */
	void send(String message);
}
