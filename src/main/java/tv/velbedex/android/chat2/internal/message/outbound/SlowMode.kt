/*
 * Outbound "changeState" command whose Payload fixes type to "slowChat" and carries the enabled
 * flag and the delay.
 */
package tv.velbedex.android.chat2.internal.message.outbound

class SlowMode(enabled: Boolean, delay: Long) : OutboundMessage {
    val cmd: String = "changeState"
    val payload: Payload = Payload(
        type = "slowChat",
        enabled = enabled,
        slowModeDelay = delay
    )

    // Equality is decided by the payload only
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as SlowMode
        return payload == other.payload
    }

    /**
     * The hash comes from the class only: SlowMode(true, 5) equals SlowMode(true, 5) but not
     * SlowMode(true, 10), though all three share one hash.
     */
    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = "SlowMode(cmd='$cmd', payload=$payload)"

    data class Payload(val type: String, val enabled: Boolean, val slowModeDelay: Long)
}
