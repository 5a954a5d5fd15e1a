package tv.velbedex.android.chat2.analytics

import tv.velbedex.centrallog.message.MessageComponent

/**
 * Remembers what opened the nickname dialog last (from NickEditStarted) and adds it to the later
 * nickname dialog events, such as NickTaken and NickChanged, that do not carry it themselves.
 */
class NickDialogOriginExtension : MessageComponent {

    private var lastOrigin: Any? = null

    override fun process(params: MutableMap<String, Any?>) {
        if (params.containsKey(DIALOG_ORIGIN)) {
            lastOrigin = params[DIALOG_ORIGIN]
        } else if (params["item"] == NICKNAME_DIALOG && lastOrigin != null) {
            params[DIALOG_ORIGIN] = lastOrigin
        }
    }

    private companion object {
        const val DIALOG_ORIGIN = "dialog_origin"
        const val NICKNAME_DIALOG = "nickname_dialog"
    }
}
