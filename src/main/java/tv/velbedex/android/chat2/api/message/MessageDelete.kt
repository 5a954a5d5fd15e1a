package tv.velbedex.android.chat2.api.message

/**
 * Represents a message delete instruction.
 *
 * @property msgId id of the message to delete.
 */
data class MessageDelete(var msgId: Long): InboundMessage
