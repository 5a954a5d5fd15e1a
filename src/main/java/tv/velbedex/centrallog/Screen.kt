package tv.velbedex.centrallog

import android.content.Context
import android.content.res.Configuration

/** The screen's size in pixels, as "widthxheight". */
fun getScreenSize(context: Context): String {
    val metrics = context.resources.displayMetrics
    return "${metrics.widthPixels}x${metrics.heightPixels}"
}

/** The screen's density in dots per inch. */
fun getScreenDpi(context: Context): Int = context.resources.displayMetrics.densityDpi

/** "landscape" or "portrait", as the current configuration says. */
fun getScreenOrientation(context: Context): String =
    if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait"
