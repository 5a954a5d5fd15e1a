/*
 * Inbound message that is itself a mutable list of Message entries.
 */
package tv.velbedex.android.chat2.internal.message.inbound

import tv.velbedex.android.chat2.api.message.InboundMessage
import tv.velbedex.android.chat2.api.message.Message

class Messages : ArrayList<Message>(), InboundMessage
