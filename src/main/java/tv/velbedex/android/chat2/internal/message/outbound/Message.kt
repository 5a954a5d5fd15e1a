/*
 * Outbound command with the fixed cmd "message" and the given text wrapped in Payload as its text
 * field.
 */
package tv.velbedex.android.chat2.internal.message.outbound

class Message(message: String) : OutboundMessage {
    val cmd: String = "message"
    val payload: Payload = Payload(
        text = message
    )

    // Equality is decided by the payload only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Message
        return payload == other.payload
    }

    /**
     * The hash comes from the payload alone, matching equals, so two messages with the same text
     * are interchangeable in sets and maps.
     */
    override fun hashCode(): Int = payload.hashCode()

    override fun toString(): String = "Message(cmd='$cmd', payload=$payload)"

    data class Payload(val text: String)
}
