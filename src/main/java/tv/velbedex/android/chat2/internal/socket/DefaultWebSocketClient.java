/*
 * Wraps a lower-level WebSocket client behind the WebSocketClient interface. setListener stores
 * the callback. connect puts the room and token into the URL as encoded query parameters, then
 * opens a new underlying client with a fixed origin and user agent. disconnect and send pass
 * straight to that client, so calls must go setListener, then connect, then send or disconnect.
 */
package tv.velbedex.android.chat2.internal.socket;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Verify;

/** A {@link WebSocketClient} implementation based on the geisha WebSocket client. */
public class DefaultWebSocketClient implements WebSocketClient {
	private static final String USER_AGENT = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.84 Safari/537.36";
	private static final URI ORIGIN = URI.create("https://socket-origin.example:8001");
	private static final Logger logger = LoggerFactory.getLogger(DefaultWebSocketClient.class);

	private tv.velbedex.geisha.WebSocketClient client;

	private tv.velbedex.geisha.WebSocketClient.Listener listener;

	@Override
	public void setListener(tv.velbedex.geisha.WebSocketClient.Listener listener) {

		this.listener = Verify.verifyNotNull(listener);
	}

	@Override
	public void connect(String url, String room, String token) {
		Verify.verifyNotNull(listener, "A listener must be provided before use. Did you forget to call setListener???");
		URI uri = URI.create(url);


		try {
			// With url U, room "a b" and token "t" this gives U?room=a+b&token=t&, since
			// URLEncoder uses form encoding and turns a space into a plus. If encoding throws, uri
			// keeps the bare url parsed above.
			uri = URI.create(url + "?room=" + URLEncoder.encode(room, "UTF-8") + "&token=" + URLEncoder.encode(token, "UTF-8") + "&");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (client != null) {
			boolean connected = client.isConnected();
		}

		// Each connect replaces client with a fresh instance; the previous instance is not
		// disconnected here.
		client = new tv.velbedex.geisha.WebSocketClient(uri, ORIGIN, USER_AGENT, listener);
		client.connect();
	}

	@Override
	public void disconnect() {

		// client is null until connect has run.
		client.disconnect();
	}

	@Override
	public void send(String message) {

		client.send(message);
	}
}
