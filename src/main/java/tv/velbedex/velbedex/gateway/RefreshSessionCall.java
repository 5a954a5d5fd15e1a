/*
 * Asks the gateway's Broadcaster.refreshSession method to refresh the session named by sessionId
 * and reports only success or a RefreshSessionCallException. createParams builds the request, the
 * blocking call or callAsync sends it, and parseResponse judges the reply by its success flag
 * alone. callAsync delivers the outcome to the listener field, inline or through the executor when
 * set. callAsyncF swaps in a listener that completes a Void future, so it needs an instance built
 * with neither.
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

public final class RefreshSessionCall extends GatewayCall {
	
	private static final String TAG = "RefreshSessionCall";
	
	/**
	 * HttpError wraps a transport failure, and Unsuccessful means the reply's success flag was not
	 * a true boolean.
	 */
	public enum RefreshSessionCallErrorCode {
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse,
	}
	
	@SuppressWarnings("serial")
	public final static class RefreshSessionCallException extends GatewayCallException {
		private final RefreshSessionCallErrorCode errorCode;

		public RefreshSessionCallException(final RefreshSessionCallErrorCode errorCode) {
			this.errorCode = errorCode;
		}
		
		public RefreshSessionCallException(final RefreshSessionCallErrorCode errorCode, final Exception cause) {
			super(cause);
			this.errorCode = errorCode;
		}
		
		public RefreshSessionCallException(RefreshSessionCallErrorCode errorCode, AmfObject amfErrors) {
			super(amfErrors);
			this.errorCode = errorCode;
		}
		
		public RefreshSessionCallErrorCode getErrorCode() {
			return errorCode;
		}
	}
	
	public interface RefreshSessionCallResultListener {
		public void onRefreshSessionCallResult();
		public void onRefreshSessionCallException(final RefreshSessionCallException e);
	}
	
	private RefreshSessionCallResultListener listener;
	private Executor executor;

	public RefreshSessionCall() {
		this(null, null);
	}
	
	public RefreshSessionCall(final RefreshSessionCallResultListener listener) {
		this(listener, null);
	}
	
	public RefreshSessionCall(final RefreshSessionCallResultListener listener, final Executor executor) {
		this.listener = listener;
		this.executor = executor;
	}

	/**
	 * Same locale rule as the other gateway calls: null uses GWUtil's fixed-up default, otherwise
	 * the set locale passes through GWUtil.fixupLocale.
	 */
	private AmfObject createParams(String sessionId) {
		ULog.v(TAG, " --- Creating request data...");

		AmfObject params = createDefaultParams();
		
		params.chainString("locale", ((locale == null) ? GWUtil.getFixedupLocale() : GWUtil.fixupLocale(locale)).toString());
		params.chainString("sessionId", sessionId);

		return params;
	}
	
	/**
	 * Unlike the login and register calls, no error object is inspected, so a reply with an error
	 * but success true counts as success. A missing success field, a non-boolean or false all
	 * throw Unsuccessful.
	 */
	private static void parseResponse(final AmfObject response) throws RefreshSessionCallException {
		// lets see if the gateway call was successful

		AmfObject success = response.chainExtract("success");
		if (success == null || success.type != AmfValue.BOOL || !success.boolValue) {
			throw new RefreshSessionCallException(RefreshSessionCallErrorCode.Unsuccessful);
		}
	}
	
	/**
	 * Returns normally only when the reply's success is true; a GatewayException from sending
	 * becomes HttpError.
	 */
	public void call(String sessionId) throws RefreshSessionCallException {
		// create request data
		
		AmfObject params = createParams(sessionId);

		// send request
		
		ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);

		AmfObject response = null;
		
		try {
			response = call(GATEWAY_URL_RGW, "Broadcaster.refreshSession", params);
		} catch (GatewayException e) {
			throw new RefreshSessionCallException(RefreshSessionCallErrorCode.HttpError, e);
		}

		// parse result
		
		parseResponse(response);
	}
	
	/**
	 * No value is passed because success carries no data; with an executor the call is posted as a
	 * Runnable instead of run inline.
	 */
	private void resultCallback() {
		if (executor == null) {
			listener.onRefreshSessionCallResult();
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onRefreshSessionCallResult();
				}
			});
		}
	}
	
	private void exceptionCallback(final RefreshSessionCallException e) {
		if (executor == null) {
			listener.onRefreshSessionCallException(e);
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onRefreshSessionCallException(e);
				}
			});
		}
	}
	
	public void callAsync(final String sessionId) {
		// create request data
		
		AmfObject params = createParams(sessionId);
		
		// send request
		
		ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);

		call(GATEWAY_URL_RGW, "Broadcaster.refreshSession", params, new OnGatewayResultListener() {
			@Override
			public void onGatewayResult(AmfObject response) {
				// parse result
				
				try {
					parseResponse(response);
				} catch (RefreshSessionCallException e) {
					exceptionCallback(e);
					// Returning here keeps resultCallback from also firing after the failure has
					// been reported.
					return;
				}
				
				resultCallback();
			}
			
			@Override
			public void onGatewayException(GatewayException exception) {
				exceptionCallback(new RefreshSessionCallException(RefreshSessionCallErrorCode.HttpError, exception));
			}
		});
	}
	
	/**
	 * The checks throw IllegalStateException if a listener or executor is already set, which
	 * includes an earlier callAsyncF on this instance because it stores its listener; success
	 * completes the future with null.
	 */
	public ListenableFuture<Void> callAsyncF(String sessionId) {
		Preconditions.checkState(listener == null);
		Preconditions.checkState(executor == null);
		
		final SettableFuture<Void> future = SettableFuture.<Void>create();
		listener = new RefreshSessionCall.RefreshSessionCallResultListener() {
			@Override
			public void onRefreshSessionCallResult() {
				future.set(null);
			}

			@Override
			public void onRefreshSessionCallException(RefreshSessionCallException e) {
				future.setException(e);
			}
		};

		callAsync(sessionId);
		
		return future;
	}
}
