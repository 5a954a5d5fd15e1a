/*
 * Carries many subchannels over one WebSocket connection. Outbound subscribe, unsubscribe and
 * payload messages are encoded with JsonSubscribeUmsMessageFormat and sent as text. Inbound text
 * is decoded and pings are answered directly with a pong. All other messages, and the connect,
 * disconnect and error events, are broadcast to every registered listener, and each listener
 * filters by its own ids. connectPending and isTunnelConnected together keep the provider from
 * starting a second connect.
 */
package tv.velbedex.ums.subscribe;

import com.google.gson.JsonElement;

import java.net.URI;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;

import tv.velbedex.geisha.WebSocketClient;
import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.OutboundUmsMessage;
import tv.velbedex.ums.Ums;

class UmsSubscribeTunnel implements WebSocketClient.Listener, TunneledUmsConnection {

    private static final Logger logger = LoggerFactory.getLogger(UmsSubscribeTunnel.class);
    private final WebSocketClient webSocketClient;
    private final JsonSubscribeUmsMessageFormat messageFormat;
    private volatile boolean connectPending;
    /**
     * Backed by a ConcurrentHashMap, so listeners may be added or removed while a loop below
     * iterates without a ConcurrentModificationException. This includes removals from inside those
     * callbacks.
     */
    private final Set<TunneledUmsConnection.Listener> listeners = Collections.newSetFromMap(new ConcurrentHashMap<TunneledUmsConnection.Listener, Boolean>());

    /**
     * One counter serves both subscribe and unsubscribe requests, so request ids are unique per
     * tunnel: 0, 1, 2 and so on.
     */
    private final AtomicInteger requestIdProvider = new AtomicInteger(0);

    UmsSubscribeTunnel(URI wsUrl, String userAgent, JsonSubscribeUmsMessageFormat messageFormat) {
        this.messageFormat = messageFormat;
        this.webSocketClient = new WebSocketClient(wsUrl, Ums.ORIGIN_URL, userAgent, this);
    }

    UmsSubscribeTunnel(WebSocketClient webSocketClient, JsonSubscribeUmsMessageFormat messageFormat) {
        this.messageFormat = messageFormat;
        this.webSocketClient = webSocketClient;
    }

    void addListener(TunneledUmsConnection.Listener listener) {
        listeners.add(listener);
    }

    void removeListener(TunneledUmsConnection.Listener listener) {
        listeners.remove(listener);
    }

    boolean tunnelNeedsConnect() {
        return !isTunnelConnected() && !connectPending;
    }

    boolean isTunnelDisposable() {
        return listeners.isEmpty();
    }

    synchronized void connectTunnel() {
        // Set before connecting and cleared in onConnected, onDisconnected or onError.
        this.connectPending = true;
        webSocketClient.connect();
    }

    /**
     * Synchronized like connectTunnel, so the two never run on the client at the same time.
     */
    synchronized void disconnectTunnel() {
        webSocketClient.disconnect();
    }

    private void handlePing(InboundUmsMessage.Ping ping) {
        // The pong echoes the ping's timestamp, and the ping is not passed on to listeners.
        send(messageFormat.encode(new OutboundUmsMessage.Pong(ping.timestamp)));
    }

    void handleMessage(InboundSubscribeMessage message) {
        if (message instanceof InboundUmsMessage.Ping) {
            handlePing(((InboundUmsMessage.Ping) message));
        } else {
            for (TunneledUmsConnection.Listener listener : listeners) {
                listener.onMessage(message);
            }
        }
    }

    @Override public boolean isTunnelConnected() {
        return webSocketClient.isConnected();
    }

    @Override public int connectSubChannel(OutboundUmsMessage.Connect connect) {
        final int requestId = requestIdProvider.getAndIncrement();
        send(messageFormat.encode(new Subscribe(requestId, connect)));
        return requestId;
    }

    @Override public int disconnectSubChannel(int subChannelId) {
        final int requestId = requestIdProvider.getAndIncrement();
        send(messageFormat.encode(new Unsubscribe(requestId, subChannelId)));
        return requestId;
    }

    @Override public void sendUmsMessage(int subChannelId, JsonElement umsMessage) {
        // Payload is routed by subchannel id alone, so no request id is tracked.
        send(messageFormat.encode(new SubscribeMessage(REQUEST_ID_DONT_CARE, subChannelId, umsMessage)));
    }

    private void send(String s) {
        webSocketClient.send(s);
    }

    @Override public void onConnected() {
        connectPending = false;

        for (TunneledUmsConnection.Listener listener : listeners) {
            listener.onTunnelConnected();
        }
    }

    @Override public void onMessage(String message) {
        final Either<Exception, InboundSubscribeMessage> result = messageFormat.decode(message);
        if (result.isSuccess()) {
            handleMessage(result.getSuccess());
        } else {
            // Undecodable text is logged with its exception and dropped; listeners are not told.
            logger.error("Could not decode message: {}", message, result.getError());
        }
    }

    @Override public void onMessage(byte[] data) {
        logger.warn("IGNORED a received byte data package!");
    }

    @Override public void onDisconnected(int code, String reason) {
        connectPending = false;
        for (TunneledUmsConnection.Listener listener : listeners) {
            listener.onTunnelDisconnected();
        }
    }

    @Override public void onError(Exception e) {
        connectPending = false;
        for (TunneledUmsConnection.Listener listener : listeners) {
            listener.onTunnelError();
        }
    }
}
