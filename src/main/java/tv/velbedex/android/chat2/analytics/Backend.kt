package tv.velbedex.android.chat2.analytics

/**
 * The chat backend logged with each chat analytics event.
 */
enum class Backend(val value: String) {
    UUC("uuc")
}
