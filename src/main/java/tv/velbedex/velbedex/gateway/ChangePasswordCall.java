/*
 * Builds an AMF request with locale, user name, new password and verification code, posts it
 * through GatewayCall, and maps the reply to success or a ChangePasswordCallException. Replies are
 * read in two steps. An error object with a gateway code is checked first and mapped to a specific
 * error code, and only then must success be a boolean true. Asynchronous results reach the
 * listener directly or through the executor. callAsyncF swaps in a listener that completes a
 * future, so it works once per instance built without listener or executor.
 */
package tv.velbedex.velbedex.gateway;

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
 * Sends Velbedex.changePassword with user name, new password and verification code to the RGW
 * gateway. It has the same blocking, listener and future modes as AcceptTosCall.
 */
public final class ChangePasswordCall extends GatewayCall {
	private static final String TAG = "ChangePasswordCall";

	/**
	 * HttpError comes from transport failures and Unsuccessful from a missing or non-true success
	 * flag. The last two values come from specific gateway error codes in parseResponse.
	 */
	public enum ChangePasswordCallErrorCode {
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse,
		ChangePasswordCallInvalidUserName,
		ChangePasswordCallInvalidVerificationCode,
	}
	
	public static final class ChangePasswordCallException extends GatewayCallException {
		private final ChangePasswordCallErrorCode errorCode;
		
		public ChangePasswordCallException(ChangePasswordCallErrorCode errorCode) {
			this.errorCode = errorCode;
		}
		
		public ChangePasswordCallException(ChangePasswordCallErrorCode errorCode, Exception cause) {
			super(cause);
			this.errorCode = errorCode;
		}
		
		/**
		 * Used when the reply held an error object, so the errors list from the same reply travels
		 * with the exception.
		 */
		public ChangePasswordCallException(ChangePasswordCallErrorCode errorCode, AmfObject amfErrors) {
			super(amfErrors);
			this.errorCode = errorCode;
		}
		
		public ChangePasswordCallErrorCode getErrorCode() {
			return errorCode;
		}
	}
	
	public interface ChangePasswordCallResultListener {
		void onChangePasswordCallResult();
		void onChangePasswordCallException(ChangePasswordCallException e);
	}

	/**
	 * Null after the no-argument constructor until callAsyncF sets it; callAsync calls it without
	 * a null check, so that path needs a listener.
	 */
	private ChangePasswordCallResultListener listener;
	private Executor executor;

	public ChangePasswordCall() {
		this(null, null);
	}
	
	public ChangePasswordCall(ChangePasswordCallResultListener listener) {
		this(listener, null);
	}
	
	public ChangePasswordCall(ChangePasswordCallResultListener listener, Executor executor) {
		this.listener = listener;
		this.executor = executor;
	}
	
	/**
	 * The new password is sent in the request data as given, next to the user name and
	 * verification code.
	 */
	private AmfObject createParams(String userName, String password, String verificationCode) {
		ULog.v(TAG, " --- Creating request data...");
		
		AmfObject params = createDefaultParams();
		
		// Uses the inherited locale field after fixupLocale, or the library's fixed-up default
		// when that field is unset.
		params.chainString("locale", (locale == null ? GWUtil.getFixedupLocale() : GWUtil.fixupLocale(locale)).toString());
		params.chainString("userName", userName);
		params.chainString("password", password);
		params.chainString("verificationCode", verificationCode);
		
		return params;
	}
	
	/**
	 * The error object is checked before success, so a reply carrying both an error and success
	 * true still fails.
	 */
	private static void parseResponse(AmfObject response) throws ChangePasswordCallException {
		AmfObject errorObj = response.chainExtract("error");
		
		if (errorObj != null) {
			AmfObject amfErrors = response.chainExtract("errors");
			String gwErrorCode = errorObj.chainExtractString("code");
			// Example: a reply with error.code "303" throws InvalidVerificationCode with the
			// reply's errors object, while any code other than "201" or "303" throws
			// InvalidResponse.
			if (gwErrorCode.equals("201"))
				throw new ChangePasswordCallException(ChangePasswordCallErrorCode.ChangePasswordCallInvalidUserName, amfErrors);
			if (gwErrorCode.equals("303"))
				throw new ChangePasswordCallException(ChangePasswordCallErrorCode.ChangePasswordCallInvalidVerificationCode, amfErrors);
			throw new ChangePasswordCallException(ChangePasswordCallErrorCode.InvalidResponse, amfErrors);
		}
		
		AmfObject success = response.chainExtract("success");
		// Reached only without an error object; here anything but a boolean true gives
		// Unsuccessful, and no AMF errors are attached.
		if ((success == null) || (success.type != AmfValue.BOOL) || !success.boolValue)
			throw new ChangePasswordCallException(ChangePasswordCallErrorCode.Unsuccessful);
	}
	
	public void call(String userName, String password, String verificationCode) throws ChangePasswordCallException {
		AmfObject params = createParams(userName, password, verificationCode);
		ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);

		AmfObject response;
		try {
			response = call(GATEWAY_URL_RGW, "Velbedex.changePassword", params);
		} catch(GatewayException e) {
			// Transport failures become HttpError, so parseResponse runs only when a response
			// actually arrived.
			throw new ChangePasswordCallException(ChangePasswordCallErrorCode.HttpError, e);
		}

		parseResponse(response);
	}
	
	private void resultCallback() {
		if (executor == null) {
			listener.onChangePasswordCallResult();
		} else {
			executor.execute(new Runnable() {
				public void run() {
					listener.onChangePasswordCallResult();
				}
			});
		}
	}
	
	private void exceptionCallback(final ChangePasswordCallException e) {
		if (executor == null) {
			listener.onChangePasswordCallException(e);
		} else {
			executor.execute(new Runnable() {
				public void run() {
					listener.onChangePasswordCallException(e);
				}
			});
		}	
	}
	
	public void callAsync(String userName, String password, String verificationCode) {
		AmfObject params = createParams(userName, password, verificationCode);
		ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);

		// Uses the listener overload of GatewayCall.call; replies go through the same
		// parseResponse as the blocking path.
		call(GATEWAY_URL_RGW, "Velbedex.changePassword", params, new OnGatewayResultListener() {
			public void onGatewayResult(AmfObject response) {
				try {
					parseResponse(response);
				} catch(ChangePasswordCallException e) {
					exceptionCallback(e);
					// The return stops resultCallback from also firing, so a rejected change
					// reports only the exception.
					return;
				}
				resultCallback();
			}

			public void onGatewayException(GatewayException exception) {
				exceptionCallback(new ChangePasswordCallException(ChangePasswordCallErrorCode.HttpError, exception));
			}
		});		
	}
	
	public ListenableFuture<Void> callAsyncF(String userName, String password, String verificationCode) {
		// Throws IllegalStateException if a listener or executor was given at construction, or if
		// callAsyncF already ran and installed its own listener.
		Preconditions.checkState(listener == null);
		Preconditions.checkState(executor == null);
		
        final SettableFuture<Void> future = SettableFuture.create();
        
        listener = new ChangePasswordCallResultListener() {
			public void onChangePasswordCallResult() {
				// Void future, so null marks success; a failure completes it with the
				// ChangePasswordCallException, error code included.
				future.set(null);
			}

			public void onChangePasswordCallException(ChangePasswordCallException e) {
				future.setException(e);
			}      	
        };
        
        // With executor null, the future completes on the thread that delivers the gateway
        // callback.
        callAsync(userName, password, verificationCode);
        
        return future;
	}
}
