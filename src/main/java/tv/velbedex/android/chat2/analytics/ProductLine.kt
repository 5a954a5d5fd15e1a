package tv.velbedex.android.chat2.analytics

/**
 * The product line logged with each chat analytics event.
 */
enum class ProductLine(val value: String) {
    Pro("pro")
}
