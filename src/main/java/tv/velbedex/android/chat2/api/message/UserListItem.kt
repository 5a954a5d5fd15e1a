package tv.velbedex.android.chat2.api.message

/**
 * Represents a single user list item.
 *
 * @property userId user id of the user.
 * @property nick nick name of the user.
 * @property isModerator true if the user is a moderator.
 * @property lastSeen time of the last activity from this user.
 */
data class UserListItem(val userId: String, val nick: String, val isModerator: Boolean, val lastSeen: Long): InboundMessage
