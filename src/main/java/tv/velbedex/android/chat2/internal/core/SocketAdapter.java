/*
 * Wraps a WebSocketClient for the chat. Each outgoing request becomes an outbound message object,
 * which MessageFormat encodes and the client sends as text. Socket events become Runnable
 * callbacks run on callbackExecutor. connect() installs a new socket listener before opening the
 * connection, so each connect replaces the previous handler. Incoming text is decoded before the
 * hand-off, so only the decoded InboundMessage or the decode error reaches the
 * SocketAdapterListener. setListener must be called first, because every callback verifies the
 * listener.
 */
package tv.velbedex.android.chat2.internal.core;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;
import quince.Verify;

import tv.velbedex.android.chat2.api.message.InboundMessage;
import tv.velbedex.android.chat2.internal.json.MessageFormat;
import tv.velbedex.android.chat2.internal.message.outbound.ChangeNick;
import tv.velbedex.android.chat2.internal.message.outbound.LastMessages;
import tv.velbedex.android.chat2.internal.message.outbound.Message;
import tv.velbedex.android.chat2.internal.message.outbound.MessageDelete;
import tv.velbedex.android.chat2.internal.message.outbound.MessagesClear;
import tv.velbedex.android.chat2.internal.message.outbound.PauseMode;
import tv.velbedex.android.chat2.internal.message.outbound.SlowMode;
import tv.velbedex.android.chat2.internal.message.outbound.Users;
import tv.velbedex.android.chat2.internal.socket.WebSocketClient;

public class SocketAdapter {

    private static final Logger logger = LoggerFactory.getLogger(SocketAdapter.class);
    /**
     * Every listener callback is posted here instead of running inside the socket listener. The
     * order and threads this executor uses decide how DefaultChat sees events.
     */
    private final Executor callbackExecutor;
    /**
     * Created for each adapter. It encodes outbound requests and decodes inbound text.
     */
    private final MessageFormat messageFormat;
    /**
     * Set through setListener, not the constructor, so it stays null until that call.
     */
    private SocketAdapterListener listener;
    private WebSocketClient webSocketClient;

    public SocketAdapter(Executor callbackExecutor, WebSocketClient webSocketClient) {
        this.callbackExecutor = callbackExecutor;
        this.webSocketClient = webSocketClient;
        messageFormat = new MessageFormat();
    }

    public void connect(final String url, final String room, final String hashLockObject) {
        // Replaced on each connect before the socket opens, so events from this connection reach
        // the callbacks built here.
        webSocketClient.setListener(new tv.velbedex.geisha.WebSocketClient.Listener() {
            @Override
            public void onConnected() {
                callbackExecutor.execute(new ConnectedCallback());
            }

            @Override
            public void onMessage(String text) {
                // Decoding returns an Either instead of throwing. Success posts a MessageCallback;
                // failure posts a MessageDecodeErrorCallback with the exception.
                Either<Exception, InboundMessage> decodeAnswer = messageFormat.decode(text);
                if (decodeAnswer.isSuccess()) {
                    InboundMessage m = decodeAnswer.getSuccess();
                    callbackExecutor.execute(new MessageCallback(m));
                } else {
                    callbackExecutor.execute(new MessageDecodeErrorCallback(decodeAnswer.getError()));
                }
            }

            @Override
            public void onMessage(byte[] data) {
                // Binary frames are only logged and never reach the listener.
                logger.warn("onMessage: binary data is not nupported!");
            }

            @Override
            public void onDisconnected(int code, String reason) {
                // The close code and reason are dropped; the listener gets only onDisconnected.
                callbackExecutor.execute(new DisconnectCallback());
            }

            @Override
            public void onError(Exception e) {
                callbackExecutor.execute(new ConnectionErrorCallback(e));
            }
        });

        webSocketClient.connect(url, room, hashLockObject);
    }

    public void disconnect() {
        webSocketClient.disconnect();
    }

    public void sendMessage(final String text) {
        // Each request builds its outbound message and sends the encoded text. Nothing here checks
        // whether connect succeeded.
        webSocketClient.send(messageFormat.encode(new Message(text)));
    }

    public void requestLastMessages() {
        webSocketClient.send(messageFormat.encode(new LastMessages()));
    }

    public void requestUsers() {
        webSocketClient.send(messageFormat.encode(new Users()));
    }

    public void requestChangeNick(final String nick) {
        webSocketClient.send(messageFormat.encode(new ChangeNick(nick)));
    }

    public void requestMessageDelete(long msgId) {
        webSocketClient.send(messageFormat.encode(new MessageDelete(msgId)));
    }

    public void requestMessagesClear() {
        webSocketClient.send(messageFormat.encode(new MessagesClear()));
    }

    public void requestPauseMode(boolean enabled) {
        webSocketClient.send(messageFormat.encode(new PauseMode(enabled)));
    }

    public void requestSlowMode(boolean enabled, long delay) {
        webSocketClient.send(messageFormat.encode(new SlowMode(enabled, delay)));
    }

    public void setListener(SocketAdapterListener listener) {
        // Rejects null when set, and replaces any earlier listener.
        this.listener = Verify.verifyNotNull(listener);
    }

    /**
     * Each callback stores its event data and reads the adapter's current listener when it runs,
     * not when it was posted. A listener set in between therefore receives the event.
     */
    class MessageDecodeErrorCallback implements Runnable {

        private final Exception error;

        private MessageDecodeErrorCallback(Exception error) {
            this.error = error;
        }

        @Override
        public void run() {
            Verify.verifyNotNull(listener);
            listener.onMessageDecodeError(error);
        }
    }

    class MessageCallback implements Runnable {

        private final InboundMessage message;

        private MessageCallback(InboundMessage message) {
            this.message = message;
        }

        @Override
        public void run() {
            Verify.verifyNotNull(listener);
            listener.onMessage(message);
        }
    }

    class ConnectionErrorCallback implements Runnable {

        private final Exception error;

        private ConnectionErrorCallback(Exception error) {
            this.error = error;
        }

        @Override
        public void run() {
            Verify.verifyNotNull(listener);
            listener.onConnectionError(error);
        }
    }

    class DisconnectCallback implements Runnable {

        /**
         * The disconnect and connect callbacks carry no event data.
         */
        private DisconnectCallback() {}

        @Override
        public void run() {
            Verify.verifyNotNull(listener);
            listener.onDisconnected();
        }
    }

    class ConnectedCallback implements Runnable {

        private ConnectedCallback() {}

        @Override
        public void run() {
            Verify.verifyNotNull(listener);
            listener.onConnected();
        }
    }

}
