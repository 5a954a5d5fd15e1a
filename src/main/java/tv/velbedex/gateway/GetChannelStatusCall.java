/*
 * Calls the remote gateway method that reports one channel's status, and turns its AMF reply into
 * a StatusResult or a typed exception. Every entry point builds the request with buildParams and
 * judges the reply with parseResponse. The blocking method returns or throws directly. The
 * callback method sends the outcome through deliverResult or deliverException, and the future
 * method installs its own callback before taking the callback path. The callback and executor
 * fields are shared by these paths, so the future method needs an instance that has neither set.
 */
package tv.velbedex.gateway;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.MoreObjects;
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
 * Wraps the Velbedex.getChannelStatus gateway method with blocking, callback and future entry
 * points. All three share buildParams and parseResponse, so a response is judged the same way
 * whichever one is used.
 */
public final class GetChannelStatusCall extends GatewayBase {
	private static final Logger LOG = LoggerFactory.getLogger(GetChannelStatusCall.class);

	public static interface Callback {
		void onResult(StatusResult result);
		void onFailure(GetChannelStatusCallException error);
	}

	/**
	 * deliverResult and deliverException call this without a null check, so the callback entry
	 * point needs it set by a constructor or by fetchChannelStatusFuture.
	 */
	private Callback callback;
	/**
	 * When null, the callback runs on the thread that reports the gateway outcome; otherwise each
	 * outcome is posted to this executor.
	 */
	private Executor executor;

	public GetChannelStatusCall() {
		this(null, null);
	}

	public GetChannelStatusCall(Callback callback) {
		this(callback, null);
	}

	public GetChannelStatusCall(Callback callback, Executor executor) {
		this.callback = callback;
		this.executor = executor;
	}

	/**
	 * Adds the locale and request fields to the base parameters from createDefaultParams.
	 * channelId goes through chainDouble, so 42 is sent as the number 42.0.
	 */
	private AmfObject buildParams(int channelId, boolean onlyLiveHttp) {
		AmfObject params = createDefaultParams();
		params.chainString("locale", GWUtil.getFixedupLocale().toString());

		//Channelinformation:
		params.chainDouble("channelId", channelId);
		params.chainBool("onlyLiveHttp", onlyLiveHttp);
		return params;
	}

	private static StatusResult parseResponse(AmfObject response) throws GetChannelStatusCallException {
		{
			// The error check comes first, so a reply that carries both "error" and a true
			// "success" still fails.
			AmfObject error = response.chainExtract("error");
			if (error != null) {
				AmfObject errorTokens = response.chainExtract("errorTokens");
				String errorCodeName = error.chainExtractString("code");
				LOG.warn("Unknown error code: {}", errorCodeName);
				// The code name is only logged, so every error code ends as InvalidResponse. The
				// token is always null because the token enum declares no constants.
				GetChannelStatusCallMessageToken token = null;
				throw new GetChannelStatusCallException(GetChannelStatusCallErrorCode.InvalidResponse, errorTokens, token);
			}
		}

		{
			AmfObject responseSuccess = response.chainExtract("success");
			// A result is built only when "success" exists, has type BOOL and its boolValue is true.
			// Any other type, or false, ends in Unsuccessful.
			boolean success = responseSuccess != null && responseSuccess.type == AmfValue.BOOL;

			// The try covers only the field reads. Any exception they throw causes the whole reply
			// to be dumped to the log and rethrown as InvalidResponse with the cause attached.
			if (success && responseSuccess.boolValue) try {
				StatusResult result = new StatusResult();
				result.status = response.chainExtract("status").stringValue();


				return result;
			} catch (Exception e) {
				AmfObject.chainDump(LOG, response);
				throw new GetChannelStatusCallException(GetChannelStatusCallErrorCode.InvalidResponse, e);
			}

			// The error is logged only when "success" is absent or not BOOL. For {success: false},
			// the try is skipped, nothing is logged here, and the method ends in Unsuccessful.
			if (!success) {
				LOG.error("GW response has no \"success\" field: {}", response);
			}
		}
		// Reached when "success" is missing, not type BOOL, or false.
		throw new GetChannelStatusCallException(GetChannelStatusCallErrorCode.Unsuccessful);
	}

	/**
	 * Maps a GatewayException to HttpError, then lets parseResponse choose between a result and
	 * InvalidResponse or Unsuccessful.
	 */
	public final StatusResult fetchChannelStatus(int channelId, boolean onlyLiveHttp) throws GetChannelStatusCallException {
		AmfObject params = buildParams(channelId, onlyLiveHttp);
		AmfObject response;
		try {
			response = callRGWSecure("Velbedex.getChannelStatus", params);
		} catch (GatewayException e) {
			throw new GetChannelStatusCallException(GetChannelStatusCallErrorCode.HttpError, e);
		}
		return parseResponse(response);
	}

	/**
	 * Without an executor, onResult runs at once on the current thread; with one, it is wrapped in
	 * a Runnable that captures the final result.
	 */
	private void deliverResult(final StatusResult result) {
		if (executor == null) {
			callback.onResult(result);
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					callback.onResult(result);
				}
			});
		}
	}

	private void deliverException(final GetChannelStatusCallException error) {
		if (executor == null) {
			callback.onFailure(error);
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					callback.onFailure(error);
				}
			});
		}
	}

	/**
	 * Returns at once. A reply that parses goes to onResult, a parse failure keeps its own error
	 * code, and a transport failure becomes HttpError.
	 */
	public final void fetchChannelStatusAsync(int channelId, boolean onlyLiveHttp) {
		AmfObject params = buildParams(channelId, onlyLiveHttp);
		callRGWSecure("Velbedex.getChannelStatus", params, new OnGatewayResultListener() {
			@Override
			public void onGatewayResult(AmfObject response) {
				StatusResult result;
				try {
					result = parseResponse(response);
				} catch (GetChannelStatusCallException e) {
					deliverException(e);
					return;
				}
				deliverResult(result);
			}

			@Override
			public void onGatewayException(GatewayException e) {
				deliverException(new GetChannelStatusCallException(GetChannelStatusCallErrorCode.HttpError, e));
			}
		});
	}

	public final ListenableFuture<StatusResult> fetchChannelStatusFuture(int channelId, boolean onlyLiveHttp) {
		// Both checks require an instance built with the no-argument constructor. This method then
		// stores its own callback, so a second call on the same instance fails the first check and
		// each future needs a fresh instance.
		Preconditions.checkState(callback == null);
		Preconditions.checkState(executor == null);
		final SettableFuture<StatusResult> future = SettableFuture.create();
		callback = new Callback() {
			@Override
			public void onResult(StatusResult result) {
				future.set(result);
			}

			@Override
			public void onFailure(GetChannelStatusCallException error) {
				future.setException(error);
			}
		};
		// The callback is in place before the request starts. Because the executor is null, the
		// future completes on the thread that delivers the gateway outcome.
		fetchChannelStatusAsync(channelId, onlyLiveHttp);
		return future;
	}

	public static final class StatusResult {
		public String status;

		@Override
		public final String toString() {
			return MoreObjects.toStringHelper(this)
					.add("status", status)
					.toString();
		}

	}

	public static enum GetChannelStatusCallErrorCode {
		InvalidRequest, HttpError, Unsuccessful, InvalidResponse
	}

	public static enum GetChannelStatusCallMessageToken {
		;

	}

	public static final class GetChannelStatusCallException extends GatewayCallException {
		private final GetChannelStatusCallErrorCode errorCode;
		private final GetChannelStatusCallMessageToken messageToken;

		public GetChannelStatusCallException(GetChannelStatusCallErrorCode errorCode) {
			this.errorCode = errorCode;
			messageToken = null;
		}

		public GetChannelStatusCallException(GetChannelStatusCallErrorCode errorCode, Exception e) {
			super(e);
			this.errorCode = errorCode;
			this.messageToken = null;
		}

		public GetChannelStatusCallException(GetChannelStatusCallErrorCode errorCode, AmfObject errorTokens, GetChannelStatusCallMessageToken messageToken) {
			super(errorTokens);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}

		public final GetChannelStatusCallErrorCode getErrorCode() {
			return errorCode;
		}

		@Override
		public final String toString() {
			// Appends the code to the superclass text, for example "<superclass text>:
			// Unsuccessful".
			return String.format("%s: %s", super.toString(), errorCode);
		}

	}
}
