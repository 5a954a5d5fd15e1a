/*
 * Runnable that fetches the user's settings with GetUserSettingsCall, using the session id given
 * at construction, and passes the result or its failure as an Either to responser. When responser
 * is null, run does nothing and no request is made.
 */
package tv.velbedex.gateway;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.utils.Either;
import tv.velbedex.utils.Success;

public class UserSharePreferencesController extends ControllerBase {

	private static final Logger logger = LoggerFactory.getLogger(UserSharePreferencesController.class);

	private String sessionId;

	public UserSharePreferencesController(String sessionId, ControllerGatewayResponse responser) {
		this.sessionId = sessionId;
		this.responser = responser;
	}

	@Override
	public void run() {
		if (responser != null) {
			Either<Exception, GetUserSettingsCall.GetUserSettingsCallResult> resp;
			try {
				GetUserSettingsCall gwcall = new GetUserSettingsCall();
				GetUserSettingsCall.GetUserSettingsCallResult sharePreferences = gwcall.call(sessionId);
				resp = Success.create(sharePreferences);
			}
			catch (GetUserSettingsCall.GetUserSettingsCallException e) {
				logger.debug("GetUserSettingsCall failed");
				resp = tv.velbedex.utils.Error.create(e);
			}
			responser.onGatewayResponse(resp);
		}
	}

}
