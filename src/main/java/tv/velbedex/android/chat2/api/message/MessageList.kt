package tv.velbedex.android.chat2.api.message

import java.util.ArrayList

/**
 * Represents a list of chat messages.
 */
class MessageList: ArrayList<Message>(), InboundMessage
