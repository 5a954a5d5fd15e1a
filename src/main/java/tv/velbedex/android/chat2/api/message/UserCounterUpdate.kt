package tv.velbedex.android.chat2.api.message

/**
 * Represents user & guest counter information.
 *
 * @property usersNum number of registered users.
 * @property questsNum number of guests.
 */
data class UserCounterUpdate(val usersNum: Long, val questsNum: Long): InboundMessage
