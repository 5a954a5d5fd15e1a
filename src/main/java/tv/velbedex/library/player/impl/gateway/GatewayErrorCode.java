/*
 * Kinds of gateway failure carried by GatewayException, chosen by whoever throws it.
 */
package tv.velbedex.library.player.impl.gateway;

public enum GatewayErrorCode {
	COMMUNICATION_ERROR, UNSUCCESSFUL, MISSING_KEY_OR_INVALID,
}
