/*
 * Sends a channel tagline to the gateway's "Broadcaster.setTagline" method along with the session
 * id, channel code and fixed-up locale. The reply carries no payload: a call succeeds only when
 * there is no "error" object and the boolean "success" is true. call reports failure by throwing.
 * callAsync reports through the stored listener, optionally via the executor, and callAsyncF wraps
 * callAsync in a Void future.
 */
package tv.velbedex.gateway;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.library.player.impl.GWUtil;
import tv.velbedex.library.player.impl.gateway.GatewayBase;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.gateway.OnGatewayResultListener;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.rtmp.AmfValue;

public final class SetTaglineCall extends GatewayBase {

	public enum SetTaglineCallErrorCode {
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse
	}

	/**
	 * Has no constants, so any message token on SetTaglineCallException can only be null.
	 */
	public enum SetTaglineCallMessageToken {

	}

	/**
	 * The success callback takes no arguments because parseResponse returns nothing on success.
	 */
	public interface SetTaglineCallResultListener {
		public void onSetTaglineCallResult();
		public void onSetTaglineCallException(SetTaglineCallException exception);
	}

	public static final class SetTaglineCallException extends GatewayCallException {
		private final SetTaglineCallErrorCode errorCode;
		private final SetTaglineCallMessageToken messageToken;

		public SetTaglineCallException(SetTaglineCallErrorCode errorCode) { this.errorCode = errorCode; this.messageToken = null; }
		public SetTaglineCallException(SetTaglineCallErrorCode errorCode, Exception cause) { super(cause); this.errorCode = errorCode; this.messageToken = null; }
		public SetTaglineCallException(SetTaglineCallErrorCode errorCode, AmfObject amfErrors, SetTaglineCallMessageToken messageToken) { super(amfErrors); this.errorCode = errorCode; this.messageToken = messageToken; }

		public SetTaglineCallErrorCode getErrorCode() { return errorCode; }

		@Override
		public String toString() {
			return String.format("%s: %s", super.toString(), errorCode);
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(SetTaglineCall.class);

	private SetTaglineCallResultListener listener;
	private Executor executor;

	public SetTaglineCall() {
		this(null, null);
	}

	public SetTaglineCall(SetTaglineCallResultListener listener) {
		this(listener, null);
	}

	public SetTaglineCall(SetTaglineCallResultListener listener, Executor executor) {
		this.listener = listener;
		this.executor = executor;
	}

	private AmfObject createParams(String sessionId, String channelCode, String tagline) {
		AmfObject params = createDefaultParams();

		params.chainString("locale", GWUtil.getFixedupLocale().toString());

		params.chainString("sessionId", sessionId);
		params.chainString("channelCode", channelCode);
		params.chainString("tagline", tagline);

		return params;
	}

	/**
	 * Throws InvalidResponse, carrying "errorTokens", when an "error" object is present, even if
	 * success is true. Otherwise it throws Unsuccessful unless "success" is a boolean true.
	 */
	private static void parseResponse(AmfObject response) throws SetTaglineCallException {
		{
			AmfObject errorObj = response.chainExtract("error");
			if (errorObj != null) {
				AmfObject amfErrors = response.chainExtract("errorTokens");

				SetTaglineCallMessageToken gwErrorMessageToken;

				String gwErrorCode = errorObj.chainExtractString("code");

				// error codes are not mapped to message tokens
				gwErrorMessageToken = null;
				logger.warn("Unknown error code: {}", gwErrorCode);

				throw new SetTaglineCallException(SetTaglineCallErrorCode.InvalidResponse, amfErrors, gwErrorMessageToken);
			}
		}
		{
			// Defaults to false, so a missing or non-boolean success field counts as failure
			// rather than success.
			boolean success = false;
			{
				AmfObject successObj = response.chainExtract("success");
				if (successObj != null && successObj.type == AmfValue.BOOL) {
					success = successObj.boolValue;
				} else {
					logger.error("GW response has no \"success\" field: {}", response);
				}
			}
			if (!success) {
				throw new SetTaglineCallException(SetTaglineCallErrorCode.Unsuccessful);
			}
		}
	}

	/**
	 * Returns normally only on confirmed success. Transport failures become HttpError, and
	 * gateway-side failures come from parseResponse.
	 */
	public void call(String sessionId, String channelCode, String tagline) throws SetTaglineCallException {
		AmfObject params = createParams(sessionId, channelCode, tagline);

		AmfObject response;
		try {
			response = callRGWSecure("Broadcaster.setTagline", params);
		} catch (GatewayException e) {
			throw new SetTaglineCallException(SetTaglineCallErrorCode.HttpError, e);
		}

		parseResponse(response);
	}

	/**
	 * Inline when no executor was given, otherwise posted to it.
	 */
	private void resultCallback() {
		if (executor == null) {
			listener.onSetTaglineCallResult();
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onSetTaglineCallResult();
				}
			});
		}
	}

	private void exceptionCallback(final SetTaglineCallException e) {
		if (executor == null) {
			listener.onSetTaglineCallException(e);
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onSetTaglineCallException(e);
				}
			});
		}
	}

	/**
	 * Returns immediately. The gateway callback either notifies the listener of success or, after
	 * a parse failure, returns early so only the exception callback fires.
	 */
	public void callAsync(String sessionId, String channelCode, String tagline) {
		AmfObject params = createParams(sessionId, channelCode, tagline);

		callRGWSecure("Broadcaster.setTagline", params, new OnGatewayResultListener() {
			@Override
			public void onGatewayResult(AmfObject response) {
				try {
					parseResponse(response);
				} catch (SetTaglineCallException e) {
					exceptionCallback(e);
					return;
				}
				resultCallback();
			}

			@Override
			public void onGatewayException(GatewayException exception) {
				exceptionCallback(new SetTaglineCallException(SetTaglineCallErrorCode.HttpError, exception));
			}
		});
	}

	/**
	 * Requires an instance built without a listener or executor, and can be used once per instance
	 * because it sets listener. The future completes with null on success.
	 */
	public ListenableFuture<Void> callAsyncF(String sessionId, String channelCode, String tagline) {
		Preconditions.checkState(listener == null);
		Preconditions.checkState(executor == null);

		final SettableFuture<Void> future = SettableFuture.create();

		this.listener = new SetTaglineCallResultListener() {
			@Override
			public void onSetTaglineCallResult() {
				future.set(null);
			}

			@Override
			public void onSetTaglineCallException(SetTaglineCallException e) {
				future.setException(e);
			}
		};

		callAsync(sessionId, channelCode, tagline);

		return future;
	}

}
