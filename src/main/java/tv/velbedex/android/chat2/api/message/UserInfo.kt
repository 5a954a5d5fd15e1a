package tv.velbedex.android.chat2.api.message

/**
 * Represents a single user info message.
 *
 * @property userId user id of the user.
 * @property nick nick name of the user.
 * @property isGuest true if the user is a guest, false otherwise.
 * @property isSecure true if the nick is secure.
 * @property isModerator true if the user is a moderator.
 */
data class UserInfo(val userId: String, val nick: String, val isGuest: Boolean, val isSecure: Boolean, val isModerator: Boolean): InboundMessage
