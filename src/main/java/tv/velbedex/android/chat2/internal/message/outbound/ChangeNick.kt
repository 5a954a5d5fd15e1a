/*
 * Outbound command with the fixed cmd "changeNick" and the requested nick wrapped in Payload.
 */
package tv.velbedex.android.chat2.internal.message.outbound

class ChangeNick(newNick: String) : OutboundMessage {
    val cmd: String = "changeNick"
    val payload: Payload = Payload(newNick)

    // Equality is decided by the payload only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as ChangeNick
        return payload == other.payload
    }

    /**
     * The hash comes from the payload alone, matching equals, so two requests for the same nick
     * land in the same set slot.
     */
    override fun hashCode(): Int = payload.hashCode()

    override fun toString(): String = "ChangeNick(cmd='$cmd', payload=$payload)"

    data class Payload(val nick: String)
}
