/*
 * Builds an AMF request from the user name, session id and a locale, posts it through GatewayCall,
 * and turns the reply into success or an AcceptTosCallException with an error code. The blocking
 * path throws. The listener path sends the outcome through resultCallback or exceptionCallback,
 * which call the listener directly or post to the executor. callAsyncF installs its own listener
 * that completes a SettableFuture, so it needs an instance built with no listener and no executor.
 * It can run at most once per instance.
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
 * Sends Velbedex.registerMobileTosAccept to the RGW gateway. It can run blocking through call(),
 * with a listener through callAsync(), or as a future through callAsyncF().
 */
public final class AcceptTosCall extends GatewayCall {
	private static final String TAG = "AcceptTosCall";

	public enum AcceptTosCallErrorCode {
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse,
	}
	
	/**
	 * Carries which of the error codes caused the failure, plus an optional cause or AMF errors
	 * object handed to GatewayCallException.
	 */
	public static final class AcceptTosCallException extends GatewayCallException {
		private final AcceptTosCallErrorCode errorCode;
		
		public AcceptTosCallException(AcceptTosCallErrorCode errorCode) {
			this.errorCode = errorCode;
		}
		
		public AcceptTosCallException(AcceptTosCallErrorCode errorCode, Exception cause) {
			super(cause);
			this.errorCode = errorCode;
		}
		
		public AcceptTosCallException(AcceptTosCallErrorCode errorCode, AmfObject amfErrors) {
			super(amfErrors);
			this.errorCode = errorCode;
		}
		
		public AcceptTosCallErrorCode getErrorCode() {
			return errorCode;
		}
	}
	
	public interface AcceptTosCallResultListener {
		void onAcceptTosCallResult();
		void onAcceptTosCallException(AcceptTosCallException e);
	}

	/**
	 * Null after the no-argument constructor until callAsyncF sets it; callAsync reaches it
	 * without a null check, so that path needs a listener.
	 */
	private AcceptTosCallResultListener listener;
	/**
	 * When null, callbacks run on whatever thread delivers the gateway result; otherwise each is
	 * posted to this executor.
	 */
	private Executor executor;

	public AcceptTosCall() {
		this(null, null);
	}
	
	public AcceptTosCall(AcceptTosCallResultListener listener) {
		this(listener, null);
	}
	
	public AcceptTosCall(AcceptTosCallResultListener listener, Executor executor) {
		this.listener = listener;
		this.executor = executor;
	}
	
	private AmfObject createParams(String userName, String sessionId) {
		ULog.v(TAG, " --- Creating request data...");
		
		AmfObject params = createDefaultParams();
		
		// Uses the inherited locale field after fixupLocale, or the library's fixed-up default
		// when that field is unset.
		params.chainString("locale", (locale == null ? GWUtil.getFixedupLocale() : GWUtil.fixupLocale(locale)).toString());
		params.chainString("userName", userName);
		params.chainString("sessionId", sessionId);
		
		return params;
	}
	
	private static void parseResponse(AmfObject response) throws AcceptTosCallException {
		AmfObject success = response.chainExtract("success");
		// Only a boolean true counts as success; a missing key, a false, or a non-boolean value
		// such as the string "true" all give Unsuccessful.
		if ((success == null) || (success.type != AmfValue.BOOL) || !success.boolValue)
			throw new AcceptTosCallException(AcceptTosCallErrorCode.Unsuccessful);
	}
	
	public void call(String userName, String sessionId) throws AcceptTosCallException {
		AmfObject params = createParams(userName, sessionId);
		ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);

		AmfObject response;
		try {
			response = call(GATEWAY_URL_RGW, "Velbedex.registerMobileTosAccept", params);
		} catch (GatewayException e) {
			// Transport failures become HttpError, so parseResponse runs only when a response
			// actually arrived.
			throw new AcceptTosCallException(AcceptTosCallErrorCode.HttpError, e);
		}
		
		parseResponse(response);
	}
	
	private void resultCallback() {
		if (executor == null) {
			listener.onAcceptTosCallResult();
		} else {
			executor.execute(new Runnable() {
				public void run() {
					listener.onAcceptTosCallResult();
				}
			});
		}
	}
	
	private void exceptionCallback(final AcceptTosCallException e) {
		if (executor == null) {
			listener.onAcceptTosCallException(e);
		} else {
			executor.execute(new Runnable() {
				public void run() {
					listener.onAcceptTosCallException(e);
				}
			});
		}	
	}
	
	public void callAsync(String userName, String sessionId) {
		AmfObject params = createParams(userName, sessionId);
		ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);

		// Uses the listener overload of GatewayCall.call, and maps replies the same way as the
		// blocking path.
		call(GATEWAY_URL_RGW, "Velbedex.registerMobileTosAccept", params, new OnGatewayResultListener() {
			public void onGatewayResult(AmfObject response) {
				try {
					parseResponse(response);
				} catch(AcceptTosCallException e) {
					exceptionCallback(e);
					// The return stops resultCallback from also firing, so a failed reply reports
					// only the exception.
					return;
				}
				resultCallback();
			}

			public void onGatewayException(GatewayException exception) {
				exceptionCallback(new AcceptTosCallException(AcceptTosCallErrorCode.HttpError, exception));
			}
		});		
	}
	
	public ListenableFuture<Void> callAsyncF(String userName, String sessionId) {
		// Throws IllegalStateException if a listener or executor was given at construction, or if
		// callAsyncF already ran and installed its own listener.
		Preconditions.checkState(listener == null);
		Preconditions.checkState(executor == null);
		
        final SettableFuture<Void> future = SettableFuture.create();
        
        listener = new AcceptTosCallResultListener() {
			public void onAcceptTosCallResult() {
				// Void future, so null marks success.
				future.set(null);
			}

			public void onAcceptTosCallException(AcceptTosCallException e) {
				future.setException(e);
			}      	
        };
        
        // With executor null, the future completes on the thread that delivers the gateway
        // callback.
        callAsync(userName, sessionId);
        
        return future;
	}
}
