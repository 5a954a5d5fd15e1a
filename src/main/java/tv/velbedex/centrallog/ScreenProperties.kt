/*
 * Computes screen size and DPI once, at construction, and passes them as a fixed map.
 */
package tv.velbedex.centrallog

import android.content.Context

import tv.velbedex.centrallog.message.CentralLogMessage

class ScreenProperties(context: Context) : CentralLogMessage(
    mapOf(
        "screen_size" to getScreenSize(context),
        "screen_dpi" to getScreenDpi(context)
    )
)
