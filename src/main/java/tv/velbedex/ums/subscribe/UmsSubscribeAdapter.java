/*
 * Bridges one UMS client onto a shared subscribe tunnel. connect registers the adapter with the
 * tunnel provider for the current host, and once the tunnel is up the listener receives a
 * UmsSubscribeConnection. Sending a Connect through that connection issues a subscribe request
 * whose id is kept in pendingRequestIds. The matching SubscribeResponse stores the assigned
 * subChannelId, and inbound SubscribeMessages carrying that id are then decoded and passed to the
 * listener. Both disconnect paths release the adapter from the provider, clear the pending ids and
 * the stored subchannel, and then notify the listener.
 */
package tv.velbedex.ums.subscribe;

import com.google.gson.JsonElement;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;
import quince.Verify;

import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.OutboundUmsMessage;
import tv.velbedex.ums.Ums;
import tv.velbedex.ums.UmsAdapter;
import tv.velbedex.ums.UmsConnection;
import tv.velbedex.ums.json.JsonUmsMessageFormat;

public class UmsSubscribeAdapter implements UmsAdapter, TunneledUmsConnection.Listener {

    private static final Logger logger = LoggerFactory.getLogger(UmsSubscribeAdapter.class);
    private final JsonUmsMessageFormat messageFormat;

    private volatile String umsHost;
    private final TunneledUmsConnectionProvider tunnelSupplier;
    private TunneledUmsConnection tunnel;
    /**
     * Request ids of subscribe requests that have been sent but not yet answered. A
     * SubscribeResponse is recognized through this set because no subchannel id is known before it
     * arrives.
     */
    private final Set<Integer> pendingRequestIds;
    private volatile Integer subChannelId;
    private AdapterListener adapterListener;
    /**
     * Set by the first onTunnelConnected after each connect, so onConnectionOpened fires at most
     * once, whether the tunnel was already up or connects later.
     */
    private final AtomicBoolean connectionOpened = new AtomicBoolean(false);

    public UmsSubscribeAdapter(TunneledUmsConnectionProvider tunnelSupplier, JsonUmsMessageFormat messageFormat) {
        this(tunnelSupplier, messageFormat, Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>()),
                TunneledUmsConnection.SUBCHANNEL_ID_NOT_SET);
    }

    UmsSubscribeAdapter(TunneledUmsConnectionProvider tunnelSupplier, JsonUmsMessageFormat messageFormat, Set<Integer> pendingRequestIds, int subChannelId) {
        this.messageFormat = messageFormat;
        this.tunnelSupplier = tunnelSupplier;
        this.pendingRequestIds = pendingRequestIds;
        this.subChannelId = subChannelId;
        umsHost = Ums.DEFAULT_HOST;
    }

    @Override public void connect(AdapterListener adapterListener) {
        this.adapterListener = adapterListener;
        connectionOpened.set(false);
        // The provider adds this adapter as a tunnel listener and may start connecting. If the
        // shared tunnel is already connected, no onTunnelConnected callback will come, so it is
        // raised here.
        tunnel = tunnelSupplier.get(umsHost, this);
        if (tunnel.isTunnelConnected()) {
            onTunnelConnected();
        }
    }

    @Override public UmsAdapter setUmsUrlForHost(String umsHost) {
        this.umsHost = getRealUmsHost(umsHost);
        return this;
    }

    /**
     * Removes the first match of a prefix such as r12-1-ab3-channel- wherever it occurs, so
     * r12-1-ab3-channel-edge becomes edge; a host without such a prefix is returned unchanged.
     */
    String getRealUmsHost(String umsHost) {
        return umsHost.replaceFirst("r[0-9]+-1-[a-zA-Z0-9]+-(channel|recorded)-", "");
    }

    protected final String getUmsHost() {
        return umsHost;
    }

    @Override public void onTunnelConnected() {
        Verify.verifyNotNull(adapterListener);
        if (!connectionOpened.compareAndSet(false, true)) {
            return;
        }
        adapterListener.onConnectionOpened(new UmsSubscribeConnection());
    }

    @Override public void onTunnelDisconnected() {
        handleDisconnect();
    }

    @Override public void onTunnelError() {
        tunnelSupplier.release(umsHost, this);
        pendingRequestIds.clear();
        subChannelId = -1;
        // Same cleanup steps as handleDisconnect, but reported to the listener as an error rather
        // than a disconnect.
        adapterListener.onConnectionError();
    }

    /**
     * The tunnel broadcasts every non-ping message to all its adapters, so each branch first
     * checks that the message belongs to this adapter by its request id or subchannel id.
     */
    @Override public void onMessage(InboundSubscribeMessage message) {
        if (message instanceof SubscribeResponse) {
            final SubscribeResponse subscribeResponse = (SubscribeResponse) message;
            if (shouldHandleMessage(subscribeResponse.requestId, subscribeResponse.subChannelId.orNull())) {
                handleSubscribeResponse(subscribeResponse);
            }
        } else if (message instanceof UnsubscribeResponse){
            final UnsubscribeResponse unsubscribeResponse = (UnsubscribeResponse) message;
            if (shouldHandleMessage(unsubscribeResponse.requestId.orNull(), unsubscribeResponse.subChannelId.orNull())
                    && subChannelId > TunneledUmsConnection.SUBCHANNEL_ID_NOT_SET) {
                handleDisconnect();
            }
        } else if (message instanceof SubscribeMessage) {
            final SubscribeMessage subscribeMessage = (SubscribeMessage) message;
            if (shouldHandleMessage(subscribeMessage.requestId, subscribeMessage.subChannelId)) {
                handleSubscribeMessage(subscribeMessage.messageData);
            }
        } else {
            throw new IllegalStateException(String.format(Locale.US, "InboundSubscribeMessage with type %s did not fit into any message type.", message.getClass()));
        }
    }

    private void handleSubscribeMessage(JsonElement messageData) {
        final Either<Exception, InboundUmsMessage> result = messageFormat.decode(messageData);
        if (result.isSuccess()) {
            adapterListener.onMessage(result.getSuccess());
        } else {
            adapterListener.onMessageParseError(messageData.toString(), result.getError());
        }
    }

    private void handleSubscribeResponse(SubscribeResponse subscribeResponse) {
        // The request is answered either way, so its id stops matching. On success, the subchannel
        // id from the response becomes the key for later routing.
        pendingRequestIds.remove(subscribeResponse.requestId);
        if (subscribeResponse.success) {
            subscribeResponse.subChannelId.orNull();
            subChannelId = subscribeResponse.subChannelId.get();
            adapterListener.onConnected();
        } else {
            logger.warn("Subscribe connection could not be established: {} :: {}", subscribeResponse.errorCode.orNull(), subscribeResponse.errorReason.orNull());
            handleDisconnect();
        }
    }

    /**
     * Releasing may let the provider dispose the tunnel once no listeners remain; the listener is
     * notified only after this adapter's state is reset.
     */
    private void handleDisconnect() {
        tunnelSupplier.release(umsHost, this);
        pendingRequestIds.clear();
        subChannelId = -1;
        adapterListener.onDisconnected();
    }

    private boolean shouldHandleMessage(@Nullable Integer requestId, @Nullable Integer subChannelId) {
        // && binds tighter than ||, so a message matches if its request id is pending or if its
        // subchannel id equals the stored one. A null subchannel id never equals the stored one.
        return requestId != null && pendingRequestIds.contains(requestId) || this.subChannelId.equals(subChannelId);
    }

    class UmsSubscribeConnection implements UmsConnection {

        private UmsSubscribeConnection() {}

        @Override public void send(OutboundUmsMessage message) {
            // A Connect becomes a subscribe request on the tunnel; every other message is wrapped
            // as payload for the current subchannel.
            if (message instanceof OutboundUmsMessage.Connect) {
                final OutboundUmsMessage.Connect connect = (OutboundUmsMessage.Connect) message;
                sendSubscribeConnect(connect);
            } else {
                final JsonElement jsonMessage = messageFormat.encodeToTree(message);
                jsonMessage.toString();
                tunnel.sendUmsMessage(subChannelId, jsonMessage);
            }
        }

        /**
         * Only sends an unsubscribe request; local state is reset when the matching
         * UnsubscribeResponse arrives through onMessage.
         */
        @Override public void disconnect() {
            tunnel.disconnectSubChannel(subChannelId);
        }

        private void sendSubscribeConnect(OutboundUmsMessage.Connect connect) {
            final int requestId = tunnel.connectSubChannel(connect);
            pendingRequestIds.add(requestId);
        }
    }

}
