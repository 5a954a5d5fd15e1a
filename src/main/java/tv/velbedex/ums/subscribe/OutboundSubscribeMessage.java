/*
 * Outbound message; commandName supplies the envelope command during encoding.
 */
package tv.velbedex.ums.subscribe;

public interface OutboundSubscribeMessage {
    String commandName();
}
