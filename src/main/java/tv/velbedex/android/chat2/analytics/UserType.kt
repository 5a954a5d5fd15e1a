package tv.velbedex.android.chat2.analytics

/**
 * The chat user's role, logged with each chat analytics event.
 */
enum class UserType(val value: String) {
    Unspecified("unspecified"),
    Moderator("moderator"),
    LoggedInViewer("logged_in_viewer"),
    AnonymousViewer("anonymous_viewer")
}
