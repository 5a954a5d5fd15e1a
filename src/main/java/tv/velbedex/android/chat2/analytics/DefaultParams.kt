/*
 * A fixed parameter set sent directly as a CentralLogMessage rather than an AnalyticsMessage. It
 * carries the login type, channel id and chat location, while backend and user type are always
 * constant.
 */
package tv.velbedex.android.chat2.analytics

import android.annotation.TargetApi
import android.os.Build
import tv.velbedex.centrallog.message.CentralLogMessage

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class DefaultParams(login: LoginType, channelId: Long, chatLocation: ChatLocation) : CentralLogMessage(mapOf(
        "login_type" to login.value,
        "channel_id" to channelId,
        "backend" to Backend.UUC.value,
        "chat_location" to chatLocation.value,
        "user_type" to UserType.Unspecified.value
))
