package tv.velbedex.android.chat2.api.message

/**
 * Represents a nick change of a user.
 *
 * @property userId user id of the user who changed nick.
 * @property nick new nick name of the user.
 */
data class UserNickChange(val userId: String, val nick: String): InboundMessage
