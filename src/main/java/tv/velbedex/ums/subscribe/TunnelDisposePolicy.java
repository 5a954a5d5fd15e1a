package tv.velbedex.ums.subscribe;

import javax.annotation.Nullable;

/**
 * Resource management policy for disposing tunnels.
 */
interface TunnelDisposePolicy {

    /**
     * Cancels a pending dispose task that was scheduled earlier.
     * Only relevant for delayed dispose.
     *
     * @param tunnelId Id of the tunnel requested.
     * @return the tunnel whose dispose was cancelled, or null if none was pending
     */
    @Nullable
    UmsSubscribeTunnel cancelPendingDispose(String tunnelId);

    /**
     * Disposes the given tunnel, either immediately or later, depending on the policy.
     *
     * @param tunnelId Id of the tunnel requested.
     * @param tunnel Tunnel to dispose.
     */
    void disposeTunnel(String tunnelId, UmsSubscribeTunnel tunnel);
}
