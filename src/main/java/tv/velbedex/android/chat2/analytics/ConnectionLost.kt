/*
 * Connection error event marking a lost connection, with no extra values.
 */
package tv.velbedex.android.chat2.analytics

class ConnectionLost : AnalyticsMessage(
        category = "Error",
        item = "connection",
        action = "lost"
)
