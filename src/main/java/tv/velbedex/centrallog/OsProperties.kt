/*
 * Supplies the OS name, fixed as Android, and the platform release version.
 */
package tv.velbedex.centrallog

import android.os.Build

import tv.velbedex.centrallog.message.CentralLogMessage

class OsProperties : CentralLogMessage(
    mapOf(
        "os_name" to "Android",
        "os_version" to Build.VERSION.RELEASE
    )
)
