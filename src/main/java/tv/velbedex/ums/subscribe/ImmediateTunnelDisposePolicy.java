/*
 * Disconnects a tunnel as soon as it is disposed; since nothing is ever deferred, cancelling a
 * pending dispose always returns null.
 */
package tv.velbedex.ums.subscribe;

import javax.annotation.Nullable;

public final class ImmediateTunnelDisposePolicy implements TunnelDisposePolicy {
    @Override
    @Nullable
    public final UmsSubscribeTunnel cancelPendingDispose(String tunnelId) {
        return null;
    }

    @Override
    public final void disposeTunnel(String tunnelId, UmsSubscribeTunnel tunnel) {
        tunnel.disconnectTunnel();
    }
}
