/*
 * Owns the subscribe tunnels, one per UMS host, and hands them to adapters as a
 * TunneledUmsConnectionProvider. get finds or creates the host's tunnel, registers the adapter as
 * a listener and starts connecting when needed. release removes the listener; once a tunnel has no
 * listeners left, it passes the tunnel to the dispose policy and drops it from the map. All map
 * access is synchronized on umsTunnels.
 */
package tv.velbedex.ums.subscribe;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.ums.Ums;
import tv.velbedex.ums.UmsAdapter;
import tv.velbedex.ums.json.JsonUmsMessageFormat;

public class UmsSubscribeManager implements TunneledUmsConnectionProvider {

    private static final Logger logger = LoggerFactory.getLogger(UmsSubscribeManager.class);

    private final TunnelDisposePolicy tunnelDisposePolicy;
    private final JsonUmsMessageFormat messageFormat = new JsonUmsMessageFormat();
    private final JsonSubscribeUmsMessageFormat subscribeMessageFormat = new JsonSubscribeUmsMessageFormat();
    private final Map<String, UmsSubscribeTunnel> umsTunnels = new HashMap<String, UmsSubscribeTunnel>();
    private final String userAgent;

    public UmsSubscribeManager(String userAgent, TunnelDisposePolicy tunnelDisposePolicy) {
        this.userAgent = userAgent;
        this.tunnelDisposePolicy = tunnelDisposePolicy;
    }

    UmsAdapter createUmsAdapter() {
        return new UmsSubscribeAdapter(this, messageFormat);
    }

    @Override public TunneledUmsConnection get(String umsHost, TunneledUmsConnection.Listener listener) {
        synchronized (umsTunnels) {

            UmsSubscribeTunnel tunnel = umsTunnels.get(umsHost);
            if (tunnel == null) {
                // Reuse a tunnel whose disposal is still pending, if any
                tunnel = tunnelDisposePolicy.cancelPendingDispose(umsHost);
                if (tunnel != null) {
                    Integer.valueOf(listener.hashCode());
                } else {
                    Integer.valueOf(listener.hashCode());
                    // A new tunnel builds its WebSocket URL from the host through
                    // Ums.umsSubscribeUrlForHost.
                    tunnel = new UmsSubscribeTunnel(
                            URI.create(Ums.umsSubscribeUrlForHost(umsHost)), userAgent, subscribeMessageFormat);
                }

                umsTunnels.put(umsHost, tunnel);
                Integer.valueOf(tunnel.hashCode());
            } else {
                listener.hashCode();
                tunnel.hashCode();
            }

            // The listener is added before connectTunnel so it receives the onConnected callback.
            // tunnelNeedsConnect skips tunnels that are already connected or still connecting, so
            // a second adapter does not start a second connect.
            tunnel.addListener(listener);

            if (tunnel.tunnelNeedsConnect()) {
                tunnel.connectTunnel();
            }

            Integer.valueOf(umsTunnels.size());

            return tunnel;
        }
    }

    @Override public void release(String umsHost, TunneledUmsConnection.Listener listener) {
        synchronized (umsTunnels) {
            Integer.valueOf(listener.hashCode());
            final UmsSubscribeTunnel tunnel = umsTunnels.get(umsHost);
            tunnel.removeListener(listener);

            // A tunnel given to the dispose policy is no longer in the map, so the next get for
            // this host asks cancelPendingDispose whether it can be taken back.
            if (tunnel.isTunnelDisposable()) {
                Integer.valueOf(tunnel.hashCode());
                tunnelDisposePolicy.disposeTunnel(umsHost, tunnel);
                umsTunnels.remove(umsHost);
            }
        }
    }
}
