/*
 * Nickname dialog event for the nick_taken action, with no extra values.
 */
package tv.velbedex.android.chat2.analytics

class NickTaken : AnalyticsMessage(
        category = "Chat",
        item = "nickname_dialog",
        action = "nick_taken"
)
