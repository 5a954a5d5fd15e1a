/*
 * Gives every created UmsClient a fresh UmsSubscribeAdapter from the one UmsSubscribeManager this
 * factory owns, so clients made by the same factory share one subscribe tunnel per UMS host.
 */
package tv.velbedex.ums.subscribe;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.ums.UmsClient;
import tv.velbedex.ums.UmsClientFactory;
import tv.velbedex.ums.UmsConfig;
import tv.velbedex.ums.UmsHostBuilder;

/**
 * Creates an UmsClient which is able to use the shared WebSocket tunnel
 */
public final class UmsSubscribeClientFactory implements UmsClientFactory {

    private final UmsSubscribeManager subscribeAdapterManager;

    public UmsSubscribeClientFactory(String userAgent, TunnelDisposePolicy tunnelDisposePolicy) {
        subscribeAdapterManager = new UmsSubscribeManager(userAgent, tunnelDisposePolicy);
    }

    public UmsSubscribeClientFactory(String userAgent) {
        // Without an explicit policy, a tunnel is handed to ImmediateTunnelDisposePolicy once its
        // last listener is released.
        subscribeAdapterManager = new UmsSubscribeManager(userAgent, new ImmediateTunnelDisposePolicy());
    }

    @Override public final UmsClient create(ContentDescriptor content, UmsHostBuilder hostBuilder,
            UmsConfig config, UmsClient.UmsClientListener listener) {
        return new UmsClient(subscribeAdapterManager.createUmsAdapter(), hostBuilder, config, content, listener);
    }
}
