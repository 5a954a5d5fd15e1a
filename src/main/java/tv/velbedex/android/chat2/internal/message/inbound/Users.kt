/*
 * Inbound user list holding the listed items plus separate Long counts of users and guests.
 */
package tv.velbedex.android.chat2.internal.message.inbound

import tv.velbedex.android.chat2.api.message.InboundMessage
import tv.velbedex.android.chat2.api.message.UserListItem

data class Users(
    val users: ArrayList<UserListItem>,
    val usersNum: Long,
    val guestsNum: Long
) : InboundMessage
