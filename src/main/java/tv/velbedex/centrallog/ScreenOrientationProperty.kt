/*
 * Writes screen_orientation into the outgoing map, computed from the held context on every process
 * call.
 */
package tv.velbedex.centrallog

import android.content.Context

import tv.velbedex.centrallog.message.MessageComponent

class ScreenOrientationProperty(val context: Context): MessageComponent {
    override fun process(outMap: MutableMap<String, Any>) {
        outMap["screen_orientation"] = getScreenOrientation(context)
    }
}
