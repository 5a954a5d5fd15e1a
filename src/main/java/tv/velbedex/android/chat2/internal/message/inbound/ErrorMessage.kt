/*
 * Inbound chat message carrying a numeric error code with its text.
 */
package tv.velbedex.android.chat2.internal.message.inbound

import tv.velbedex.android.chat2.api.message.InboundMessage

data class ErrorMessage(val code: Int, val message: String) : InboundMessage
