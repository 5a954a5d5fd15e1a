package tv.velbedex.android.chat2.api.message

/**
 * Represents a chat message.
 *
 * @property id id of the message.
 * @property text text of the message.
 * @property user sender of the message.
 * @property date date of the message.
 */
data class Message(
        val id: Long,
        val text: String,
        val user: User,
        val date: Long
): InboundMessage
