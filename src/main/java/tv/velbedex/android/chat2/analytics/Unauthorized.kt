/*
 * Connection error event for an unauthorized result, with no extra values.
 */
package tv.velbedex.android.chat2.analytics

class Unauthorized : AnalyticsMessage(
        category = "Error",
        item = "connection",
        action = "unauthorized"
)
