/*
 * Event that closes initial loading and sends the given loading time as loading_time.
 */
package tv.velbedex.android.chat2.analytics

class LoadingFinished(loadingTime: Long) : AnalyticsMessage(
        category = "Loading",
        item = "initial loading",
        action = "finished",
        extra = mapOf(
                "loading_time" to loadingTime
        )
)
