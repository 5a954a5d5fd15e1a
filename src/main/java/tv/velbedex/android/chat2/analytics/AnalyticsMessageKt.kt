/*
 * Builds the parameter map that AnalyticsMessage passes to CentralLogMessage.
 */
@file:JvmName("AnalyticsMessageKt")

package tv.velbedex.android.chat2.analytics

fun createMap(category: String, item: String, action: String, extraParams: Map<String, Any?>?): Map<String, Any?> {
    val basicParams: Map<String, Any?> = mapOf("category" to category, "item" to item, "action" to action)
    extraParams?.let {
        // With plus, an extra key named category, item or action replaces the basic value.
        return basicParams.plus(it)
    }
    return basicParams
}
