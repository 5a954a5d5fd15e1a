package tv.velbedex.gateway;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;
import quince.concurrent.ListenableFuture;
import quince.concurrent.SettableFuture;

import tv.velbedex.library.player.impl.GWUtil;
import tv.velbedex.library.player.impl.gateway.GatewayBase;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.gateway.OnGatewayResultListener;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.rtmp.AmfValue;

/**
 * Refreshes a user session.
 */
public final class RefreshSessionCall extends GatewayBase {

	private static final Logger logger = LoggerFactory.getLogger(RefreshSessionCall.class);

	/**
	 * Unlike login, every server error code maps to InvalidResponse, with no per-code distinction.
	 */
	public static enum RefreshSessionCallErrorCode {
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse
	}

	public static enum RefreshSessionCallMessageToken {
	}

	/**
	 * Holds the failure reason. The errorTokens form passes the server's error tokens to
	 * GatewayCallException, and the Exception form keeps the cause.
	 */
	public static final class RefreshSessionCallException extends GatewayCallException {

		private final RefreshSessionCallErrorCode errorCode;
		private final RefreshSessionCallMessageToken messageToken;

		public RefreshSessionCallException(RefreshSessionCallErrorCode errorCode) {
			this.errorCode = errorCode;
			messageToken = null;
		}

		public RefreshSessionCallException(RefreshSessionCallErrorCode errorCode, Exception exception) {
			super(exception);
			this.errorCode = errorCode;
			messageToken = null;
		}
		
		public RefreshSessionCallException(RefreshSessionCallErrorCode errorCode, AmfObject errorTokens, RefreshSessionCallMessageToken messageToken) {
			super(errorTokens);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}

		public final RefreshSessionCallErrorCode getErrorCode() {
			return this.errorCode;
		}

		@Override
		public final String toString() {
			return String.format("%s: %s", super.toString(), this.errorCode);
		}
	}

	public static interface RefreshSessionCallListener {

		void onSuccess();

		void onError(RefreshSessionCallException error);
	}

	/**
	 * The listener for this class.
	 */
	private RefreshSessionCallListener listener;

	/**
	 * Provides a convenience solution for firing the listener on a
	 *  specific executor
	 */
	private Executor executor;

	/**
	 * refreshAsync reports only through the listener, so the no-listener form suits refresh and
	 * refreshFuture.
	 */
	public RefreshSessionCall() {
		this(null, null);
	}


	public RefreshSessionCall(RefreshSessionCallListener listener) {
		this(listener, null);
	}

	public RefreshSessionCall(RefreshSessionCallListener listener, Executor executor) {
		this.listener = listener;
		this.executor = executor;
	}

	/**
	 * Sets up GW transaction input data object.
	 * @param sessionId session id
	 * @return AmfObject
	 */
	private AmfObject buildParams(
		String sessionId
	) {
		// Only locale and sessionId are added on top of the default params.
		final AmfObject params = createDefaultParams();
		params.chainString("locale", GWUtil.getFixedupLocale().toString());
		params.chainString("sessionId", sessionId);
		return params;
	}

	/**
	 * Examines the GW response and checks if the server reported any error or exception case.
	 * @param result - GW call return data
	 */
	private static void parseResponse(final AmfObject result) throws RefreshSessionCallException {
		// there's an error
		final AmfObject error = result.chainExtract("error");
		// Any error field fails the refresh, even if success is also true. Whatever the code, it
		// is logged and reported as InvalidResponse.
		if (error != null) {
			final AmfObject errorTokens = result.chainExtract("errorTokens");
			final String code = error.chainExtractString("code");
			logger.warn("Unknown error code: {}", code);
			throw new RefreshSessionCallException(RefreshSessionCallErrorCode.InvalidResponse, errorTokens, null);
		}

		// no error, check the boolean success flag
		final AmfObject success = result.chainExtract("success");
		// A success field whose type is not BOOL is treated as missing.
		final boolean hasSuccessField = success != null && success.type == AmfValue.BOOL;
		// A true flag is the whole result, and nothing else in the reply is read.
		if (hasSuccessField && success.boolValue) {
			return;
		} else {
			// server reported unsuccessful operation
			if (!hasSuccessField) {
				// Only the absent-field case is logged. A false flag ends as Unsuccessful without
				// a log entry.
				logger.error("GW response has no \"success\" field: {}", result);
			}
			throw new RefreshSessionCallException(RefreshSessionCallErrorCode.Unsuccessful);
		}
	}

	/**
	 * Sends request to the backend, returns the result, and processes possible error cases.
	 * This is a synchronous call (i.e it waits the server response).
	 * @see #refreshAsync
	 */
	public final void refresh(
		final String sessionId
	)
		throws RefreshSessionCallException
	{
		final AmfObject params = buildParams(sessionId);
		AmfObject result;
		try {
			// Blocks until the gateway replies. Transport failures become HttpError, and reply
			// errors come from parseResponse.
			result = callRGWSecure("Broadcaster.refreshSession", params);
		} catch (GatewayException e) {
			throw new RefreshSessionCallException(RefreshSessionCallErrorCode.HttpError, e);
		}
		parseResponse(result);
	}

	/**
	 * Fires the listener on the user-defined executor.
	 * If executor is not defined, the listener will be called on
	 * the caller's thread.
	 */
	private void notifySuccess() {
		if (executor == null) {
			listener.onSuccess();
		}
		else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess();
				}
			});
		}
	}

	/**
	 * Fires the listener on the user-defined executor.
	 * If executor is not defined, the listener will be called on
	 * the caller's thread.
	 */
	private void
	notifyError(
		final RefreshSessionCallException error
	) {
		if (executor == null) {
			listener.onError(error);
		}
		else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onError(error);
				}
			});
		}
	}

	/**
	 * Sends request to the backend, and processes the result in its listener.
	 * This is an async call, i.e it returns immediately after sending the request,
	 *  regardless of the response from the backend.
	 * @see #refresh
	 */
	public final void
	refreshAsync(
		final String sessionId
	) {
		final AmfObject params = buildParams(sessionId);
		// Returns at once. Each gateway callback fires exactly one of onSuccess or onError, on the
		// executor if one is set.
		callRGWSecure("Broadcaster.refreshSession", params, new OnGatewayResultListener() {

			@Override
			public void onGatewayResult(final AmfObject result) {
				try {
					parseResponse(result);
				}
				catch (RefreshSessionCallException ex) {
					notifyError(ex);
					return;
				}
				notifySuccess();
			}

			@Override
			public void onGatewayException(final GatewayException exception) {
				notifyError(new RefreshSessionCallException(RefreshSessionCallErrorCode.HttpError, exception));
			}

		});
	}

	/**
	 * Future-based async call.
	 * This is seamless to the implementation of other listener-base async calls.
	 * @see #refresh
	 * @see #refreshAsync
	 */
	public final ListenableFuture<Void>
	refreshFuture(
		final String sessionId
	) {
		// Takes over the listener slot, so the instance must be built without a listener or
		// executor. It works once per instance, because a second call finds the listener set and
		// fails this check.
		Preconditions.checkState(this.listener == null);
		Preconditions.checkState(this.executor == null);
		final SettableFuture<Void> future = SettableFuture.create();
		listener = new RefreshSessionCallListener() {
			@Override
			public void onSuccess() {
				// The future is of type Void, so success completes it with null.
				future.set(null);
			}

			@Override
			public void onError(final RefreshSessionCallException error) {
				future.setException(error);
			}
		};
		refreshAsync(sessionId);
		return future;
	}
}
