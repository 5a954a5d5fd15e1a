/*
 * Connects UMS to a WebSocket client. connect opens a client to the current UMS URL and forwards
 * each client callback to the adapter listener. Text frames are decoded into inbound messages, and
 * binary frames are logged and dropped. Once open, the listener receives a connection object that
 * encodes outbound messages and writes them through the same client. The URL starts at the default
 * host and can be changed with setUmsUrlForHost before connect.
 */
package tv.velbedex.ums;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;
import quince.Preconditions;
import quince.Strings;

import tv.velbedex.geisha.WebSocketClient;
import tv.velbedex.ums.json.JsonUmsMessageFormat;

public class UmsGeishaAdapter implements UmsAdapter {

    private static final Logger logger = LoggerFactory.getLogger(UmsGeishaAdapter.class);

    /**
     * Volatile, so a URL set on one thread is seen by a connect call on another.
     */
    private volatile String umsUrl;
    private WebSocketClient client;
    private final JsonUmsMessageFormat messageFormat = new JsonUmsMessageFormat();
    private final String userAgent;

    public UmsGeishaAdapter(String userAgent) {
        this.userAgent = Preconditions.checkNotNull(Strings.emptyToNull(userAgent));
        setUmsUrlForHost(Ums.DEFAULT_HOST);
    }

    @Override
    public void connect(final UmsAdapter.AdapterListener listener) {
        final String url = umsUrl;
        // Each call replaces the client field. Connection objects read this field on every send
        // and disconnect, so they act on the most recent client.
        client = new WebSocketClient(URI.create(umsUrl), Ums.ORIGIN_URL, userAgent, new WebSocketClient.Listener() {
            @Override
            public void onConnected() {
                // The connection is handed over before onConnected, so the listener can already
                // send when told it is connected.
                listener.onConnectionOpened(new UmsGeishaConnection());
                listener.onConnected();
            }

            @Override
            public void onMessage(String message) {
                // Decoding failures come back as the error side of an Either rather than as an
                // exception, and they are reported together with the raw text.
                final Either<Exception, InboundUmsMessage> parseResult = messageFormat.decode(message);
                if (parseResult.isSuccess()) {
                    listener.onMessage(parseResult.getSuccess());
                } else {
                    listener.onMessageParseError(message, parseResult.getError());
                }
            }

            @Override
            public void onMessage(byte[] data) {
                logger.warn("IGNORED a received byte data package!");
            }

            @Override
            public void onDisconnected(int code, String reason) {
                listener.onDisconnected();
            }

            @Override
            public void onError(Exception error) {
                logger.error("geisha error reason: {}", error.getMessage(), error);
                listener.onConnectionError();
            }
        });
        client.connect();
    }

    @Override
    public UmsAdapter setUmsUrlForHost(String host) {
        umsUrl = Ums.umsUrlForHost(host);
        return this;
    }

    protected final String getUmsUrl() {
        return umsUrl;
    }

    /**
     * Non-static inner class that shares the adapter's messageFormat and client. Its private
     * constructor means only the adapter creates instances.
     */
    class UmsGeishaConnection implements UmsConnection {

        private UmsGeishaConnection() {}

        @Override
        public void send(OutboundUmsMessage message) {
            final String text = messageFormat.encode(message);
            client.send(text);
        }

        @Override
        public void disconnect() {
            client.disconnect();
        }
    }
}
