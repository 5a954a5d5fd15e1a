package tv.velbedex.android.chat2.analytics

import quince.Supplier
import tv.velbedex.centrallog.message.MessageComponent

/**
 * Writes the user type current at logging time, replacing the Unspecified default of
 * DefaultParams.
 */
class UserTypeExtension(private val userType: Supplier<UserType>) : MessageComponent {

    override fun process(params: MutableMap<String, Any?>) {
        params["user_type"] = userType.get().value
    }
}
