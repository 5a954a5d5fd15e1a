package tv.velbedex.android.chat2.analytics

import quince.Supplier
import tv.velbedex.centrallog.message.MessageComponent

/**
 * Writes the user's nick current at logging time; nothing while the nick is not known yet.
 */
class NickExtension(private val nick: Supplier<String>) : MessageComponent {

    override fun process(params: MutableMap<String, Any?>) {
        nick.get()?.let { params["nick"] = it }
    }
}
