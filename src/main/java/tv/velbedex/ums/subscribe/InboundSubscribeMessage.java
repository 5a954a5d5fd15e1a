/*
 * Common type of every message decoded from a subscribe channel.
 */
package tv.velbedex.ums.subscribe;

public interface InboundSubscribeMessage {
}
