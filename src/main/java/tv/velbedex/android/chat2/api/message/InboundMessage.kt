package tv.velbedex.android.chat2.api.message

/**
 * Interface for all inbound chat messages.
 */
interface InboundMessage
