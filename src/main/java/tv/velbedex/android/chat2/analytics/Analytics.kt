package tv.velbedex.android.chat2.analytics

import tv.velbedex.centrallog.CentralLogger

/**
 * Hands chat analytics events to the central logger, which adds the shared components and sends
 * them in batches.
 */
class Analytics(private val logger: CentralLogger) {

    fun enqueue(message: AnalyticsMessage) {
        logger.log(message)
    }
}
