/*
 * Adds a network_connection entry to the outgoing map by asking the injected provider for the
 * current network type.
 */
package tv.velbedex.centrallog

import tv.velbedex.centrallog.message.MessageComponent
import tv.velbedex.centrallog.network.NetworkStateChecker

/**
 * Returns(configures) the actual state of the network connection
 * wifi, cellular, wired, other
 */
class NetworkStateProperty(val networkChecker: NetworkStateProvider): MessageComponent {
    override fun process(outMap: MutableMap<String, Any>) {
        // Mobile maps to cellular; any type other than mobile, wifi or wired becomes other.
        outMap["network_connection"] = when(networkChecker.getNetworkType()) {
            NetworkStateChecker.Type.mobile -> "cellular"
            NetworkStateChecker.Type.wifi -> "wifi"
            NetworkStateChecker.Type.wired -> "wired"
            else -> "other"
        }
    }
}
