/*
 * Builds a Velbedex.registerUser request from the account fields and captcha answer, sends it
 * through the inherited gateway call and maps the reply to completion or a
 * RegisterUserCallException. createParams fills the request, call sends it on the calling thread,
 * and callAsync reports through the listener field instead. parseResponse checks the error object
 * before the success flag. Callbacks run inline when executor is null and are posted to it
 * otherwise. callAsyncF installs its own listener that completes a Void future, so it requires an
 * instance built with no listener or executor.
 */
package tv.velbedex.velbedex.gateway;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.Executor;

import tv.velbedex.library.player.impl.GWUtil;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.gateway.OnGatewayResultListener;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.rtmp.AmfValue;
import tv.velbedex.library.player.impl.util.ULog;

/**
 * Wraps Velbedex.registerUser. Success carries no data, so callers learn only completion or a
 * RegisterUserCallException.
 */
public final class RegisterUserCall extends GatewayCall {
	
	private static final String TAG = "RegisterUserCall";

	/**
	 * RegisterUserCallInvalidFields comes from gateway error code "301". Other gateway error codes
	 * map to InvalidResponse, transport failures to HttpError, and a success flag that is not a
	 * true boolean to Unsuccessful.
	 */
	public enum RegisterUserCallErrorCode {
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse,
		RegisterUserCallInvalidFields,
	}
	
	/**
	 * The AmfObject constructor passes the reply's "errors" object on to GatewayCallException; the
	 * cause form wraps a GatewayException.
	 */
	@SuppressWarnings("serial")
	public final static class RegisterUserCallException extends GatewayCallException {
		private final RegisterUserCallErrorCode errorCode;

		public RegisterUserCallException(final RegisterUserCallErrorCode errorCode) {
			this.errorCode = errorCode;
		}
		
		public RegisterUserCallException(final RegisterUserCallErrorCode errorCode, final Exception cause) {
			super(cause);
			this.errorCode = errorCode;
		}

		public RegisterUserCallException(RegisterUserCallErrorCode errorCode, AmfObject amfErrors) {
			super(amfErrors);
			this.errorCode = errorCode;
		}
		
		public RegisterUserCallErrorCode getErrorCode() {
			return errorCode;
		}		
	}
	
	public interface RegisterUserCallResultListener {
		public void onRegisterUserCallResult();
		public void onRegisterUserCallException(final RegisterUserCallException e);
	}
	
	private RegisterUserCallResultListener listener;
	private Executor executor;

	public RegisterUserCall() {
		this(null, null);
	}
	
	public RegisterUserCall(final RegisterUserCallResultListener listener) {
		this(listener, null);
	}
	
	public RegisterUserCall(final RegisterUserCallResultListener listener, final Executor executor) {
		this.listener = listener;
		this.executor = executor;
	}

	/**
	 * All six strings are sent as given; siteSession is added only when present, so an absent
	 * Optional sends no key. locale falls back to GWUtil's fixed-up default when unset and
	 * otherwise passes through GWUtil.fixupLocale.
	 */
	private AmfObject createParams(String userName, String password, String email, String birthday, String captchaText, String captchaId, Optional<String> siteSession) {
		ULog.v(TAG, " --- Creating request data...");

		AmfObject params = createDefaultParams();
		
		params.chainString("locale", ((locale == null) ? GWUtil.getFixedupLocale() : GWUtil.fixupLocale(locale)).toString());
		params.chainString("userName", userName);
		params.chainString("password", password);
		params.chainString("email", email);
		params.chainString("birthday", birthday);
		params.chainString("captchaText", captchaText);
		params.chainString("captchaId", captchaId);
		if (siteSession.isPresent())
			params.chainString("siteSession", siteSession.get());

		return params;
	}
	
	/**
	 * An error object wins over the success flag: with error code "301" this throws
	 * RegisterUserCallInvalidFields even if success is true. Only when there is no error object is
	 * success checked, and a missing, non-boolean or false value throws Unsuccessful.
	 */
	private static void parseResponse(final AmfObject response) throws RegisterUserCallException {
		AmfObject errorObj = response.chainExtract("error");
		if (errorObj != null) {
			AmfObject amfErrors = response.chainExtract("errors");
			
			String gwErrorCode = errorObj.chainExtractString("code");
			if (gwErrorCode.equals("301")) {
				throw new RegisterUserCallException(RegisterUserCallErrorCode.RegisterUserCallInvalidFields, amfErrors);
			} else {
				throw new RegisterUserCallException(RegisterUserCallErrorCode.InvalidResponse, amfErrors);
			}
		}
		
		// lets see if the gateway call was successful

		AmfObject success = response.chainExtract("success");
		if (success == null || success.type != AmfValue.BOOL || !success.boolValue) {
			throw new RegisterUserCallException(RegisterUserCallErrorCode.Unsuccessful);
		}
	}
	
	/**
	 * Parameters pass unchanged to createParams; a GatewayException from sending becomes
	 * HttpError, and any exception from parseResponse propagates as is.
	 */
	public void call(String userName, String password, String email, String birthday, String captchaText, String captchaId, Optional<String> siteSession) throws RegisterUserCallException {
		// create request data
		
		AmfObject params = createParams(userName, password, email, birthday, captchaText, captchaId, siteSession);

		// send request
		
		ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);

		AmfObject response = null;
		
		try {
			response = call(GATEWAY_URL_RGW, "Velbedex.registerUser", params);
		} catch (GatewayException e) {
			throw new RegisterUserCallException(RegisterUserCallErrorCode.HttpError, e);
		}

		// parse result
		
		parseResponse(response);
	}
	
	/**
	 * Reached only after parseResponse returned normally; with an executor the listener call is
	 * posted rather than run inline.
	 */
	private void resultCallback() {
		if (executor == null) {
			listener.onRegisterUserCallResult();
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onRegisterUserCallResult();
				}
			});
		}
	}
	
	private void exceptionCallback(final RegisterUserCallException e) {
		if (executor == null) {
			listener.onRegisterUserCallException(e);
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onRegisterUserCallException(e);
				}
			});
		}
	}
	
	public void callAsync(String userName, String password, String email, String birthday, String captchaText, String captchaId, Optional<String> siteSession) {
		// create request data
		
		AmfObject params = createParams(userName, password, email, birthday, captchaText, captchaId, siteSession);

		// send request
		
		ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);

		// Each outcome of the gateway call leads to one listener method: a parsed reply to
		// resultCallback, and a rejected reply or a transport failure to exceptionCallback.
		call(GATEWAY_URL_RGW, "Velbedex.registerUser", params, new OnGatewayResultListener() {
			@Override
			public void onGatewayResult(AmfObject response) {
				// parse result
				
				try {
					parseResponse(response);
				} catch (RegisterUserCallException e) {
					exceptionCallback(e);
					// Returning here stops resultCallback from also firing after the rejection has
					// been reported.
					return;
				}
				
				resultCallback();
			}
			
			@Override
			public void onGatewayException(GatewayException exception) {
				exceptionCallback(new RegisterUserCallException(RegisterUserCallErrorCode.HttpError, exception));
			}
		});
	}
	
	/**
	 * Both checks throw IllegalStateException unless the instance was created with the no-argument
	 * constructor and no earlier callAsyncF ran on it, since this method stores its own listener.
	 * Success sets the future to null, and a failure sets it to the RegisterUserCallException.
	 */
	public ListenableFuture<Void> callAsyncF(final String userName, final String password, final String email, final String birthday, final String captchaText, final String captchaId, final Optional<String> siteSession) {
		Preconditions.checkState(listener == null);
		Preconditions.checkState(executor == null);

		final SettableFuture<Void> future = SettableFuture.<Void>create();
		listener = new RegisterUserCall.RegisterUserCallResultListener() {
			@Override
			public void onRegisterUserCallResult() {
				future.set(null);
			}

			@Override
			public void onRegisterUserCallException(RegisterUserCallException e) {
				future.setException(e);
			}
		};

		callAsync(userName, password, email, birthday, captchaText, captchaId, siteSession);
		
		return future;
	}
}
