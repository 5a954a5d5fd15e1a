/*
 * Outbound command holding only the fixed cmd "users"; with no payload, its instances carry no
 * state to tell them apart.
 */
package tv.velbedex.android.chat2.internal.message.outbound

class Users : OutboundMessage {
    val cmd: String = "users"

    // All instances are equal
    override fun equals(other: Any?): Boolean = javaClass == other?.javaClass

    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = "Users(cmd='$cmd')"
}
