/*
 * Event marking the start of initial loading, with no extra values.
 */
package tv.velbedex.android.chat2.analytics

class LoadingStarted : AnalyticsMessage(
        category = "Loading",
        item = "initial loading",
        action = "started"
)
