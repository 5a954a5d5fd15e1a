/*
 * Abstracts the network type lookup so NetworkStateProperty can take any implementation.
 */
package tv.velbedex.centrallog

import tv.velbedex.centrallog.network.NetworkStateChecker

interface NetworkStateProvider {
    fun getNetworkType(): NetworkStateChecker.Type
}
