/*
 * Manages one UMS WebSocket session. It opens the session through a UmsAdapter, sends a Connect
 * message built from the stored credentials once the connection opens, answers pings, and fans
 * inbound events out to UmsClientListeners and to per-type ModuleInfoListeners. A fresh
 * UmsAdapterListener per connect tracks whether listeners were already told that the session
 * ended. Rejects carried in module updates are checked against rejectResolvers, and an unresolved
 * one disconnects and is reported instead of the update. A ClusterReject stores a new host and
 * disconnects, after which the disconnect callback connects to that host; setPassword, setHash and
 * setSessionId must run before connect to affect that session's Connect.
 */
package tv.velbedex.ums;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Function;
import quince.Optional;
import quince.Predicate;
import quince.UnmodifiableMap;
import quince.UnmodifiableSet;
import quince.Verify;
import quince.VerifyException;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.ums.InboundUmsMessage.AgeLock;
import tv.velbedex.ums.InboundUmsMessage.ClusterReject;
import tv.velbedex.ums.InboundUmsMessage.InternalReject;
import tv.velbedex.ums.InboundUmsMessage.ModuleInfo;
import tv.velbedex.ums.InboundUmsMessage.ModuleInfoUpdate;
import tv.velbedex.ums.InboundUmsMessage.Reject;
import tv.velbedex.ums.InboundUmsMessage.RejectModule;
import tv.velbedex.ums.OutboundUmsMessage.Connect;

public class UmsClient {

    private static final Logger logger = LoggerFactory.getLogger(UmsClient.class);

    private final UmsAdapter umsAdapter;
    private final UmsHostBuilder umsHostBuilder;

    private final UmsConfig config;
    private final ContentDescriptor contentDescriptor;

    /**
     * To be passed in {@link OutboundUmsMessage.Connect}.
     */
    @Nullable private String password;
    /**
     * Used to resolve {@link InboundUmsMessage.AgeLock} rejects.
     */
    @Nullable private LocalDate birthDate;
    /**
     * To be passed in {@link OutboundUmsMessage.Connect}.
     */
    @Nullable private String hash;
    /**
     * To be passed in {@link OutboundUmsMessage.Connect}.
     */
    @Nullable private String sessionId;

    /**
     * Only one websocket connection
     * is possible at any one time.
     */
    @Nullable private UmsConnection umsConnection;

    /**
     * Listeners keyed by ModuleInfoType, guarded by this object's monitor, since subscribe,
     * moduleUpdated and moduleDisabled are synchronized.
     */
    private final Map<ModuleInfoType<?>, List<ModuleInfoListener<?>>> moduleInfoListeners =
            new HashMap<ModuleInfoType<?>, List<ModuleInfoListener<?>>>();

    /**
     * Concurrent set, so listeners can be added or removed while a callback loop iterates, and a
     * listener added twice is still called once per event.
     */
    protected final Set<UmsClientListener> listenerSet = Collections.newSetFromMap(
            new ConcurrentHashMap<UmsClientListener, Boolean>()
    );

    /**
     * True if the UMS connection is a reconnect,
     * passed in {@link OutboundUmsMessage.Connect}.
     */
    private boolean isReconnect;

    /**
     * Host to connect to once the current connection is closed
     * after a cluster switch.
     */
    @Nullable
    private String switchUmsHost;


    private final Predicate<ModuleInfo> isRejectModule = new Predicate<ModuleInfo>() {
        @Override
        public boolean apply(@Nullable final ModuleInfo moduleInfo) {
            return moduleInfo instanceof InboundUmsMessage.RejectModule;
        }
    };


    /**
     * Maps a RejectModule to its Reject and every other module info to absent.
     */
    private final Function<InboundUmsMessage.ModuleInfo, Optional<Reject>> toReject = new Function<ModuleInfo, Optional<Reject>>() {
        @Override
        public Optional<Reject> apply(@Nullable final ModuleInfo input) {
            if (input instanceof InboundUmsMessage.RejectModule) {
                return Optional.of( ((RejectModule)input).getReject() );
            } else {
                return Optional.absent();
            }
        }
    };

    /**
     * Resolvers are keyed by the exact Reject class. Only AgeLock has one, and it passes when a
     * birth date is set and ageLock.validate accepts that date against today.
     */
    private final Map<Class<? extends Reject>, RejectResolver<?>> rejectResolvers =
            UnmodifiableMap.<Class<? extends Reject>, RejectResolver<?>>builder()
                    // AgeLock
                    .put(AgeLock.class, new RejectResolver<AgeLock>() {
                        @Override
                        public boolean tryResolve(final AgeLock ageLock) {
                            return (birthDate != null && ageLock.validate(birthDate, LocalDate.now()));
                        }
                    })
                    .build();


    /**
     * Resolved evaluates to True, non-resolved or without resolver to False.
     */
    private final Predicate<Reject> resolvedReject = new Predicate<Reject>() {

        @SuppressWarnings("unchecked")
        @Override
        public boolean apply(@Nullable final Reject reject) {
            if (reject == null) {
                throw new IllegalArgumentException();
            }
            // The lookup uses getClass, so any class without its own entry counts as unresolved; a
            // null reject throws instead of resolving.
            final RejectResolver<Reject> resolver = (RejectResolver<Reject>)
                    rejectResolvers.get(reject.getClass());
            if (resolver == null) {
                logger.warn("Could not find resolver for {}", reject);
                return false;
            } else {
                return resolver.tryResolve(reject);
            }
        }
    };

    public UmsClient(final UmsHostBuilder umsHostBuilder,
            final UmsConfig config,
            final ContentDescriptor contentDescriptor,
            final String host,
            final UmsClientListener listener) {
        this(new UmsGeishaAdapter(host), umsHostBuilder, config, contentDescriptor, listener);
    }

    public UmsClient(final UmsAdapter adapter,
            final UmsHostBuilder umsHostBuilder,
            final UmsConfig config,
            final ContentDescriptor contentDescriptor,
            final UmsClientListener listener) {
        this.umsAdapter = adapter;
        this.umsHostBuilder = umsHostBuilder;
        this.config = config;
        this.contentDescriptor = contentDescriptor;
        listenerSet.add(listener);
        // Points the adapter at the host builder's host, which stays in use until a cluster switch
        // and is restored by onConnectionError.
        adapter.setUmsUrlForHost(umsHostBuilder.buildUmsHost());
    }

    /**
     * Pass null to unset.
     */
    public void setPassword(@Nullable final String password) {
        this.password = password;
    }

    /**
     * Pass null to unset.
     * Only useful for resolving an {@link InboundUmsMessage.AgeLock} reject.
     */
    public void setBirthDate(@Nullable final LocalDate birthDate) {
        this.birthDate = birthDate;
    }

    /**
     * Pass null to unset.
     */
    public void setHash(@Nullable final String hash) {
        this.hash = hash;
    }

    /**
     * Pass null to unset.
     */
    public void setSessionId(@Nullable final String sessionId) {
        this.sessionId = sessionId;
    }

    public synchronized void connect() {
        // Clearing the switch target stops a later disconnect from reconnecting again; each new
        // UmsAdapterListener starts with its disconnected flag false.
        switchUmsHost = null; // unset custom UMS host
        umsAdapter.connect(new UmsAdapterListener());
    }

    private Connect connectMessage() {
        // Reads the fields at send time, so setPassword, setHash or setSessionId called after the
        // connection opened does not change a Connect already sent.
        return new Connect(contentDescriptor, config,
                sessionId, null, password, hash, isReconnect);
    }

    public synchronized void disconnect() {
        // Cleared here, which is why reconnect sets it only after calling disconnect.
        isReconnect = false;
        if (umsConnection != null) {
            // Nulled after disconnecting so sendOutboundUmsMessage and handlePing see no
            // connection.
            umsConnection.disconnect();
            umsConnection = null;
        }
    }

    public void reconnect() {
        disconnect();
        // Order matters: disconnect resets the flag, so it is set between the two calls to reach
        // both the Connect message and onConnected.
        isReconnect = true;
        connect();
    }

    /**
     * Only disconnects; listeners and module subscriptions stay registered.
     */
    public void destroy() {
        disconnect();
    }

    /**
     * Allows for listeners to subscribe new ModuleInfos from outside classes.
     */
    public synchronized <T extends ModuleInfo> void subscribe(
            final ModuleInfoType<T> clazz,
            final ModuleInfoListener<T> moduleInfoListener) {
        // Each type keeps a list, so subscribing the same listener twice makes it called twice per
        // event.
        if (moduleInfoListeners.containsKey(clazz)) {
            moduleInfoListeners.get(clazz).add(moduleInfoListener);
        } else {
            final List<ModuleInfoListener<?>> list = new LinkedList<ModuleInfoListener<?>>();
            list.add(moduleInfoListener);
            moduleInfoListeners.put(clazz, list);
        }
    }

    /**
     * Send the message if connected.
     * Fail quietly if not connected.
     */
    synchronized boolean sendOutboundUmsMessage(final OutboundUmsMessage outboundUmsMessage) {
        try {
            // verifyNotNull throws VerifyException on a null connection, which becomes false; the
            // message is not kept for later.
            Verify.verifyNotNull(umsConnection).send(outboundUmsMessage);
            return true;
        } catch (VerifyException ignored) {
            return false;
        }
    }

    void addListener(final UmsClientListener listener) {
        listenerSet.add(listener);
    }

    void removeListener(final UmsClientListener listener) {
        listenerSet.remove(listener);
    }

    private synchronized void handlePing(final InboundUmsMessage.Ping message) {
        // There is no catch here, so a Ping arriving with no stored connection throws
        // VerifyException out of onMessage.
        Verify.verifyNotNull(umsConnection).send(
                new OutboundUmsMessage.Pong(message.timestamp));
    }

    private synchronized void handleReject(final Reject reject) {

        // Disconnects first so listeners reacting to onReject see no live connection.
        disconnect();
        for (final UmsClientListener listener: listenerSet) {
            listener.onReject(reject);
        }
    }

    private void handleInternalReject(final InternalReject internalReject) {

        if (internalReject instanceof ClusterReject) {
            final ClusterReject clusterReject = (ClusterReject) internalReject;
            switchUms(clusterReject.name, clusterReject.host);
        } else {
            // Only ClusterReject is handled; any other InternalReject throws out of onMessage to
            // the adapter.
            throw new UnsupportedOperationException(
                    String.format(Locale.US, "Unexpected InternalReject: %s", internalReject)
            );
        }
    }

    private synchronized void switchUms(final String cluster, final String host) {
        logger.info("Switching UMS to {}: {}", cluster, host);

        // Set before disconnect so that when onDisconnected later arrives it connects to the new
        // host instead of notifying listeners.
        switchUmsHost = host;
        disconnect();
    }

    private void handleModuleInfoUpdates(final ModuleInfoUpdate message) {

        // Collects the Reject from every RejectModule value through toReject, then keeps only
        // those no resolver accepts.
        final Collection<Reject> rejects = filterNotResolvedRejects(
                Collections.unmodifiableCollection(
                        UnmodifiableMap.collectByValue(message.moduleInfo, toReject).values()));

        if (rejects.isEmpty()) {

            // no unresolved Rejects.
            for (final ModuleInfoType<?> moduleInfoType : message.disabled) {
                // Disabled types are notified before updated ones, and RejectModule entries whose
                // rejects were resolved reach their listeners like any other module info.
                moduleDisabled(moduleInfoType);
            }

            for (final Map.Entry<ModuleInfoType<?>, ModuleInfo> entry :
                    message.moduleInfo.entrySet()) {
                moduleUpdated(entry.getKey(), entry.getValue());
            }

        } else {
            final Collection<ModuleInfoType<?>> keys = filterNotRejects(message.moduleInfo).keySet();
            final Iterator<Reject> rejectIterator = rejects.iterator();
            // Only the first unresolved reject in iteration order is handled, and none of the
            // update's modules are delivered.
            final Reject reject = rejectIterator.next();

            if (rejectIterator.hasNext()) {
                logger.warn("Received several reject modules. Ignoring the following: {}",
                        UnmodifiableSet.copyOf(rejectIterator));
            }
            handleReject(reject);
        }
    }

    private synchronized <T extends ModuleInfo> void moduleUpdated(
            final ModuleInfoType<?> moduleInfoType, final T moduleInfo) {
        if (moduleInfoListeners.containsKey(moduleInfoType)) {
            // cheating with the generic types
            @SuppressWarnings("unchecked")
            final List<ModuleInfoListener<T>> listeners =
                    (List<ModuleInfoListener<T>>) (Object) moduleInfoListeners.get(moduleInfoType);
            // Runs while holding this client's monitor, so a listener that blocks here blocks
            // every synchronized client method.
            for (final ModuleInfoListener<T> listener : listeners) {
                listener.onModuleInfo(moduleInfo);
            }
        }
    }

    private synchronized <T extends ModuleInfo> void moduleDisabled(final ModuleInfoType<T> moduleInfoType) {
        if (moduleInfoListeners.containsKey(moduleInfoType)) {
            // cheating with the generic types
            @SuppressWarnings("unchecked")
            final List<ModuleInfoListener<T>> listeners =
                    (List<ModuleInfoListener<T>>) (Object) moduleInfoListeners.get(moduleInfoType);
            for (final ModuleInfoListener<T> listener : listeners) {
                listener.onModuleDisabled();
            }
        }
    }

    /**
     * Removes the resolved Rejects.
     * @return may be empty, certainly not null
     */
    private Collection<Reject> filterNotResolvedRejects(final Collection<Reject> rejects) {

        // Example: for an AgeLock with a valid birth date set plus a reject of another type, the
        // result holds only the second, which has no resolver.
        final Collection<Reject> filtered = new LinkedList<Reject>();
        for (final Reject reject : rejects) {
            if (!resolvedReject.apply(reject)) {
                filtered.add(reject);
            }
        }

        return Collections.unmodifiableCollection(filtered);
    }

    /**
     * Keeps every entry whose value is not a RejectModule.
     */
    private Map<ModuleInfoType<?>, ModuleInfo> filterNotRejects(
            final Map<ModuleInfoType<?>, ModuleInfo> moduleInfos) {

        final Map<ModuleInfoType<?>, ModuleInfo> filtered =
                new HashMap<ModuleInfoType<?>, ModuleInfo>();
        for (final Map.Entry<ModuleInfoType<?>, ModuleInfo> entry : moduleInfos.entrySet()) {
            if (!isRejectModule.apply(entry.getValue())) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }

        return Collections.unmodifiableMap(filtered);
    }


    /**
     * Listener interface for outside classes (ie other than
     * the ModuleInfoListeners, which are registered via
     * the UmsClient.subscribe methods)
     */
    public interface UmsClientListener {
        /**
         * Called whenever the underlying websocket is connected.
         * @param reconnection true if this connection results from an explicit call to
         *                     {@link UmsClient#reconnect()}; false otherwise.
         */
        public void onConnected(final boolean reconnection);
        /**
         * Called whenever the underlying websocket terminates.
         */
        public void onDisconnected();
        public void onReject(final Reject reject);
        public void onConnectionError();
    }

    final class UmsAdapterListener implements UmsAdapter.AdapterListener {

        /**
         * To protect listeners from 2 {@link #onDisconnected()}-s
         */
        private boolean disconnected;

        private UmsAdapterListener() { }

        @Override
        public final void onConnectionOpened(final UmsConnection umsConnection) {
            synchronized (UmsClient.this) {

                // Stored before sending so sendOutboundUmsMessage works from here on, and Connect
                // is the first message on each connection.
                UmsClient.this.umsConnection = umsConnection;
                Verify.verifyNotNull(UmsClient.this.umsConnection).send(connectMessage());
            }
        }

        @Override
        public final void onConnected() {
            for (final UmsClientListener listener : listenerSet) {
                // Passes the flag as it stands now; a reconnect caused by a cluster switch goes
                // through connect without setting it.
                listener.onConnected(isReconnect);
            }
        }

        @Override
        public final void onDisconnected() {
            synchronized (UmsClient.this) {

                // After a cluster switch the adapter is pointed at the new host and connect runs
                // again; connect clears switchUmsHost, so this happens once per switch and
                // listeners are not told of this disconnect.
                if (switchUmsHost != null) {
                    // "switch" blindly implies that we are reconnecting:

                    umsAdapter.setUmsUrlForHost(switchUmsHost);

                    connect();
                } else {

                    if (!this.disconnected) {
                        this.disconnected = true;
                        for (final UmsClientListener listener : listenerSet) {
                            listener.onDisconnected();
                        }
                    }
                }
            }
        }

        @Override
        public final void onMessage(final InboundUmsMessage inboundUmsMessage) {
            if (inboundUmsMessage instanceof InboundUmsMessage.Ping) {
                handlePing(((InboundUmsMessage.Ping) inboundUmsMessage));
                return;
            }

            if (inboundUmsMessage instanceof InboundUmsMessage.RejectBase) {
                // Set before handling, so a disconnect following the reject does not also reach
                // listeners as onDisconnected.
                this.disconnected = true;

                if (inboundUmsMessage instanceof Reject) {
                    // propagate the Reject message
                    handleReject((Reject) inboundUmsMessage);
                } else if (inboundUmsMessage instanceof InternalReject) {

                    handleInternalReject((InternalReject) inboundUmsMessage);
                }

                return;
            }

            // Module updates are dispatched here, and any message not matched above or here is
            // ignored.
            if (inboundUmsMessage instanceof InboundUmsMessage.ModuleInfoUpdate) {
                handleModuleInfoUpdates((ModuleInfoUpdate) inboundUmsMessage);
                return;
            }
        }

        @Override
        public final void onConnectionError() {
            if (!this.disconnected) {
                this.disconnected = true;

                for (final UmsClientListener listener : listenerSet) {
                    listener.onConnectionError();
                }
                disconnect();
                // Make sure to reset (which was set on switching the host).
                // #reconnect (and thus #connect) will not do it.
                umsAdapter.setUmsUrlForHost(umsHostBuilder.buildUmsHost());
            }
        }

        @Override
        public final void onMessageParseError(final String message, final Exception e) {
            // Only logs; the session continues.
            logger.error("Could not decode message: {}", message, e);
        }
    }

    /**
     * Returns true when the reject no longer applies, so the module update is delivered instead of
     * disconnecting.
     */
    interface RejectResolver<T extends Reject> {
        boolean tryResolve(final T reject);
    }
}
