/*
 * Supplies a fixed map tagging the device as mobile, with its manufacturer and model.
 */
package tv.velbedex.centrallog

import android.os.Build

import tv.velbedex.centrallog.message.CentralLogMessage

class DeviceProperties : CentralLogMessage(
    mapOf(
        "device_type" to "mobile",
        "device_brand" to Build.MANUFACTURER,
        "device_name" to Build.MODEL
    )
)
