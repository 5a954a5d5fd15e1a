package tv.velbedex.android.chat2.api.message

/**
 * Represents a message clear instruction.
 *
 * @property room name of the room to be cleared.
 */
data class MessagesClear(var room: String): InboundMessage
