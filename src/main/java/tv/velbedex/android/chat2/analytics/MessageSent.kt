/*
 * Chat event recorded for sending a message, with no extra values.
 */
package tv.velbedex.android.chat2.analytics

class MessageSent : AnalyticsMessage(
        category = "Chat",
        item = "message",
        action = "send"
)
