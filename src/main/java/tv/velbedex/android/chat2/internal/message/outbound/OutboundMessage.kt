/*
 * Marker interface with no members that groups the outbound command classes.
 */
package tv.velbedex.android.chat2.internal.message.outbound

interface OutboundMessage
