/*
 * Outbound "changeState" command whose Payload fixes type to "pauseChat" and carries the enabled
 * flag.
 */
package tv.velbedex.android.chat2.internal.message.outbound

class PauseMode(enabled: Boolean) : OutboundMessage {
    val cmd: String = "changeState"
    val payload: Payload = Payload(
        type = "pauseChat",
        enabled = enabled
    )

    // Equality is decided by the payload only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as PauseMode
        return payload == other.payload
    }

    /**
     * The hash comes from the class only, so PauseMode(true) and PauseMode(false) share a hash yet
     * still differ under equals.
     */
    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = "PauseMode(cmd='$cmd', payload=$payload)"

    data class Payload(val type: String, val enabled: Boolean)
}
