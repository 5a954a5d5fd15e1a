/*
 * Callback for a controller's outcome, delivered as either an exception or a result value.
 */
package tv.velbedex.gateway;

import tv.velbedex.utils.Either;

public interface ControllerGatewayResponse {
	public void onGatewayResponse(Either<Exception, ?> response);
}
