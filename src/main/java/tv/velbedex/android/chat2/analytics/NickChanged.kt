/*
 * Nickname dialog event for a successful nickname edit, with no extras.
 */
package tv.velbedex.android.chat2.analytics

class NickChanged : AnalyticsMessage(
        category = "Chat",
        item = "nickname_dialog",
        action = "nick_edit_succeeded"
)
