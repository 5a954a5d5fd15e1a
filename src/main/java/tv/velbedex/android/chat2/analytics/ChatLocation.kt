package tv.velbedex.android.chat2.analytics

/**
 * Where the chat is shown, logged with each chat analytics event.
 */
enum class ChatLocation(val value: String) {
    VE("ve")
}
