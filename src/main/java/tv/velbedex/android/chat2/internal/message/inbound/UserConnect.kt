/*
 * Inbound event that pairs a connect action with the affected user and the current counts of users
 * and guests, held as Long values.
 */
package tv.velbedex.android.chat2.internal.message.inbound

import tv.velbedex.android.chat2.api.message.InboundMessage
import tv.velbedex.android.chat2.api.message.User

data class UserConnect(
    val action: ConnectAction,
    val user: User,
    val usersNum: Long,
    val guestsNum: Long
) : InboundMessage {

    enum class ConnectAction {
        connect,
        disconnect,
        banned,
        unknown
    }
}
