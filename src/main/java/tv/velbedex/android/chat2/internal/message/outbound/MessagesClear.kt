/*
 * Outbound command holding only the fixed cmd "clearRoom", with no payload.
 */
package tv.velbedex.android.chat2.internal.message.outbound

class MessagesClear : OutboundMessage {
    val cmd: String = "clearRoom"

    // All instances are equal
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        // Once the runtime classes match there is no state left to compare, so the result is true.
        return true
    }

    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = "MessagesClear(cmd='$cmd')"
}
