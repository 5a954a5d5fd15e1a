/*
 * Nickname dialog event recorded when the dialog is displayed, sending origin.value as
 * dialog_origin.
 */
package tv.velbedex.android.chat2.analytics

class NickEditStarted(origin: NickDialogOrigin) : AnalyticsMessage(
        category = "Chat",
        item = "nickname_dialog",
        action = "displayed",
        extra = mapOf(
                "dialog_origin" to origin.value
        )
)
