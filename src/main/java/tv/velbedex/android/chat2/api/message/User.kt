package tv.velbedex.android.chat2.api.message

/**
 * Represents a user.
 *
 * @property userId user id of the user.
 * @property isModerator true if the user is a moderator.
 * @property nick nick name of the user.
 */
data class User(val userId: String, val isModerator: Boolean, val nick: String): InboundMessage
