package tv.velbedex.android.chat2.analytics

/**
 * The login type logged with each chat analytics event.
 */
enum class LoginType(val value: String) {
    Velbedex("velbedex"),
    NoAuth("no_auth")
}
