package tv.velbedex.centrallog

import java.util.Locale

import tv.velbedex.centrallog.message.CentralLogMessage

/**
 * Returns the XX_YY format language code of the user. ex: en_US, hu_HU, etc
 */
class LocaleProperty : CentralLogMessage(
    mapOf(
        "locale" to Locale.getDefault().toString()
    )
)
