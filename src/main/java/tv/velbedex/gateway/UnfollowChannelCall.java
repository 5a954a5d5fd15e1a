/*
 * Asks the gateway to remove a follow relation for a user name and channel ID, and reports only
 * success or an UnfollowChannelCallException because the reply carries no data. call blocks and
 * callAsync reports through the listener field; both build the request with buildParams and send
 * it under the same remote method name. callFuture wraps callAsync in a Void future. parseResponse
 * decides the outcome on every path, so failures are classified the same way whichever entry point
 * is used.
 */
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

public final class UnfollowChannelCall
	extends GatewayBase
{
	private static final Logger LOG =
		LoggerFactory.getLogger(UnfollowChannelCall.class);

	/**
	 * Carries an error code with either a wrapped exception or the reply's errorTokens object;
	 * toString appends the code to the base text, for example ": Unsuccessful".
	 */
	public static final class UnfollowChannelCallException
		extends GatewayCallException
	{
		private final UnfollowChannelCallErrorCode errorCode;
		private final UnfollowChannelCallMessageToken messageToken;

		public UnfollowChannelCallException(UnfollowChannelCallErrorCode errorCode) {
			super();
			this.errorCode = errorCode;
			this.messageToken = null;
		}

		public UnfollowChannelCallException(UnfollowChannelCallErrorCode errorCode, Exception e) {
			super(e);
			this.errorCode = errorCode;
			this.messageToken = null;
		}

		public UnfollowChannelCallException(UnfollowChannelCallErrorCode errorCode, AmfObject mixed, UnfollowChannelCallMessageToken messageToken) {
			super(mixed);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}

		public final UnfollowChannelCallErrorCode getErrorCode() {
			return errorCode;
		}

		@Override
		public final String toString() {
			return String.format("%s: %s", super.toString(), errorCode);
		}
	}

	/**
	 * HttpError comes from a GatewayException, Unsuccessful from a success flag that is not a true
	 * boolean, and InvalidResponse from a reply that holds an error object.
	 */
	public static enum UnfollowChannelCallErrorCode {
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse,
	}

	/**
	 * onSuccess takes no argument because a successful unfollow returns nothing the caller needs.
	 */
	public static interface UnfollowChannelListener {
		void onSuccess();

		void onFailure(UnfollowChannelCallException e);
	}

	public static enum UnfollowChannelCallMessageToken {
	}

	private UnfollowChannelListener listener;
	/**
	 * When null, listener methods run synchronously inside the gateway callback; callFuture
	 * requires null here.
	 */
	private Executor executor;

	public UnfollowChannelCall() {
		this(null, null);
	}

	public UnfollowChannelCall(UnfollowChannelListener listener) {
		this(listener, null);
	}

	public UnfollowChannelCall(UnfollowChannelListener listener, Executor executor) {
		this.listener = listener;
		this.executor = executor;
	}

	/**
	 * Base-class defaults plus the locale from GWUtil and the three caller values under their
	 * request keys.
	 */
	private AmfObject buildParams(String userName, String sessionId, String channelId) {
		AmfObject o = createDefaultParams();
		o.chainString("locale", GWUtil.getFixedupLocale().toString());
		o.chainString("userName", userName);
		o.chainString("sessionId", sessionId);
		o.chainString("channelId", channelId);
		return o;
	}

	/**
	 * Returning normally means success. An error object wins over the success flag, and a success
	 * field that is false, missing or not boolean ends in Unsuccessful; only the missing or
	 * non-boolean case is also logged. Example: a boolean true returns, a boolean false throws
	 * quietly, and a string "true" is logged and throws because its type is not BOOL.
	 */
	private static void parseResponse(AmfObject r) throws UnfollowChannelCallException {
		AmfObject tmp;

		if ((tmp = r.chainExtract("error")) != null) {
			AmfObject c = r.chainExtract("errorTokens");
			final String ecode = tmp.chainExtractString("code");
			LOG.warn("Unknown error code: {}", ecode);

			throw new UnfollowChannelCallException(UnfollowChannelCallErrorCode.InvalidResponse, c, null);
		}

		boolean hasSuccess;
		boolean success = (hasSuccess = (tmp = r.chainExtract("success")) != null && tmp.type == AmfValue.BOOL) && tmp.boolValue;
		if (success)
			return;

		if (!hasSuccess)
			LOG.error("GW response has no \"success\" field: {}", r);

		throw new UnfollowChannelCallException(UnfollowChannelCallErrorCode.Unsuccessful);
	}

	/**
	 * Blocking form: a transport GatewayException becomes HttpError, and anything parseResponse
	 * throws propagates unchanged.
	 */
	public final void call(String userName, String sessionId, String channelId) throws UnfollowChannelCallException {
		final AmfObject params = buildParams(userName, sessionId, channelId);

		final AmfObject response;
		try {
			response = callRGWSecure("Velbedex.unfollowUser", params);
		} catch (GatewayException e) {
			throw new UnfollowChannelCallException(UnfollowChannelCallErrorCode.HttpError, e);
		}

		parseResponse(response);
	}

	/**
	 * Inline when there is no executor, otherwise queued on the executor so the listener runs off
	 * the gateway callback thread.
	 */
	private void notifySuccess() {
		if (executor == null)
			listener.onSuccess();
		else
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess();
				}
			});
	}

	private void notifyFailure(final UnfollowChannelCallException e) {
		if (executor == null)
			listener.onFailure(e);
		else
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onFailure(e);
				}
			});
	}

	/**
	 * Returns at once; the gateway callback maps a parse failure or a transport exception to
	 * onFailure and a clean reply to onSuccess on the stored listener.
	 */
	public final void callAsync(String userName, String sessionId, String channelId) {
		final AmfObject params = buildParams(userName, sessionId, channelId);

		callRGWSecure("Velbedex.unfollowUser", params, new OnGatewayResultListener() {
			@Override
			public void onGatewayResult(AmfObject response) {
				try {
					parseResponse(response);
				} catch (UnfollowChannelCallException e) {
					notifyFailure(e);
					return;
				}

				notifySuccess();
			}

			@Override
			public void onGatewayException(GatewayException e) {
				notifyFailure(new UnfollowChannelCallException(UnfollowChannelCallErrorCode.HttpError, e));
			}
		});
	}

	public final ListenableFuture<Void> callFuture(String userName, String sessionId, String channelId) {
		// Works only on an instance built without a listener or executor, and only once, since the
		// listener set below fails this check on a second call.
		Preconditions.checkState(listener == null);
		Preconditions.checkState(executor == null);

		final SettableFuture<Void> future = SettableFuture.create();

		listener = new UnfollowChannelListener() {
			@Override
			public void onSuccess() {
				// A Void future is completed with null to signal that the unfollow succeeded.
				future.set(null);
			}

			@Override
			public void onFailure(UnfollowChannelCallException e) {
				future.setException(e);
			}
		};

		callAsync(userName, sessionId, channelId);

		return future;
	}
}
