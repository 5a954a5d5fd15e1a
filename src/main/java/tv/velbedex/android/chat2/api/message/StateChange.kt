package tv.velbedex.android.chat2.api.message

/**
 * Represents a chat state change.
 *
 * @property type type of state change.
 * @property enabled whether the state is enabled.
 * @property slowModeDelay time interval to wait before sending a new message.
 */
data class StateChange(val type: String, val enabled: Boolean, val slowModeDelay: Long): InboundMessage
