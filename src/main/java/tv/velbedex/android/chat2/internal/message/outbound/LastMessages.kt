/*
 * Outbound command holding only the fixed cmd "lastMessages"; it has no payload.
 */
package tv.velbedex.android.chat2.internal.message.outbound

class LastMessages : OutboundMessage {
    val cmd: String = "lastMessages"

    // All instances are equal
    override fun equals(other: Any?): Boolean = javaClass == other?.javaClass

    /**
     * The hash comes from the class alone, so every instance gets the same value, as equals
     * requires.
     */
    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = "LastMessages(cmd='$cmd')"
}
