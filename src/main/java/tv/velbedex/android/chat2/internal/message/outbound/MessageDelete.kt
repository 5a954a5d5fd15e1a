/*
 * Outbound command with the fixed cmd "deleteMessage" and the target message id wrapped in
 * Payload.
 */
package tv.velbedex.android.chat2.internal.message.outbound

class MessageDelete(msgId: Long) : OutboundMessage {
    val cmd: String = "deleteMessage"
    val payload: Payload = Payload(msgId)

    // Equality is decided by the payload only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MessageDelete
        return payload == other.payload
    }

    /**
     * The hash comes from the payload alone, matching equals, so two requests for the same msgId
     * collapse into one set entry.
     */
    override fun hashCode(): Int = payload.hashCode()

    override fun toString(): String = "MessageDelete(cmd='$cmd', payload=$payload)"

    data class Payload(val msgId: Long)
}
