/*
 * Fetches a user's benefits for a username and session id as a CallbackThread job. It stores
 * either the extracted UserBenefits or a GatewayException for the caller to read through
 * getResult.
 */
package tv.velbedex.loginmodule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.gateway.GetUserBenefitsCall;
import tv.velbedex.library.player.impl.gateway.GatewayErrorCode;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.utils.CallbackThread;
import tv.velbedex.utils.Either;
import tv.velbedex.utils.Success;

public class UserBenefitsGetter extends CallbackThread {

	private static final Logger logger = LoggerFactory.getLogger(UserBenefitsGetter.class);
	private String username;
	private Either<GatewayException, UserBenefits> result;
	private String sessionId;

	public UserBenefitsGetter(String username, String sessionId) {
		this.username = username;
		this.sessionId = sessionId;
	}

	/**
	 * Every GetUserBenefitsCallException becomes a COMMUNICATION_ERROR, so the original cause is
	 * not passed on to the caller.
	 */
	@Override
	protected void doWork() {
		logger.debug("doInBackground");
		try {
			GetUserBenefitsCall.UserBenefitsResult data = new GetUserBenefitsCall().fetchBenefits(this.username, sessionId);
			result = Success.create(UserBenefits.extract(data));
		} catch (GetUserBenefitsCall.GetUserBenefitsCallException e) {
			result = tv.velbedex.utils.Error.create(new GatewayException(GatewayErrorCode.COMMUNICATION_ERROR));
		}
	}

	/**
	 * Returns null until doWork has assigned a result.
	 */
	public Either<GatewayException, UserBenefits> getResult() {
		return result;
	}	
}
