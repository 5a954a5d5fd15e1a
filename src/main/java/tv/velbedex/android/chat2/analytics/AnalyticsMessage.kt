/*
 * Base class for analytics events. It merges category, item, action and optional extra values
 * through createMap into the single map passed to CentralLogMessage. Equality, hashing and text
 * form use those same four fields.
 */
package tv.velbedex.android.chat2.analytics

import tv.velbedex.centrallog.message.CentralLogMessage

abstract class AnalyticsMessage @JvmOverloads constructor(
        val category: String,
        val item: String,
        val action: String,
        val extra: Map<String, Any?>? = null
) : CentralLogMessage(createMap(category, item, action, extra)) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Both objects must have the exact same runtime class, so instances of two different
        // subclasses never compare equal, even when their fields match.
        if (other?.javaClass != javaClass) return false

        other as AnalyticsMessage

        if (category != other.category) return false
        if (item != other.item) return false
        if (action != other.action) return false
        if (extra != other.extra) return false

        return true
    }

    override fun hashCode(): Int {
        var result = category.hashCode()
        result = 31 * result + item.hashCode()
        result = 31 * result + action.hashCode()
        result = 31 * result + (extra?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AnalyticsMessage(category='$category', item='$item', action='$action', extra=$extra)"
    }
}
