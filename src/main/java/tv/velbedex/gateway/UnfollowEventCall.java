/*
 * Sends an unfollow-event request for a user name and event ID and returns the event ID echoed in
 * the reply as an UnfollowEventResult. buildParams builds the request for both call, which waits
 * for the reply, and callAsync, whose gateway callback parses the reply and forwards the result or
 * error to the listener field, possibly through the executor. callFuture supplies a listener that
 * completes a future and then runs callAsync. parseResponse is shared, so a given reply yields the
 * same result or error code on every path.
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

public final class UnfollowEventCall
	extends GatewayBase
{
	private static final Logger LOG =
		LoggerFactory.getLogger(UnfollowEventCall.class);

	/**
	 * Set only by parseResponse after a successful reply; eventId is copied from the reply, not
	 * from the request.
	 */
	public static final class UnfollowEventResult {
		public String eventId;

		@Override
		public final String toString() {
			return MoreObjects.toStringHelper(this)
				.add("eventId", eventId)
			.toString();
		}
	}

	/**
	 * HttpError wraps a transport GatewayException, Unsuccessful means the success flag was not a
	 * true boolean, and InvalidResponse means the reply held an error object or lacked a readable
	 * eventId.
	 */
	public static enum UnfollowEventCallErrorCode {
		InvalidRequest,

		HttpError,
		Unsuccessful,
		InvalidResponse,
	}

	public static enum UnfollowEventCallMessageToken {
	}

	/**
	 * Pairs the error code with a wrapped exception or with the reply's errorTokens object;
	 * toString adds the code after the base text.
	 */
	public static final class UnfollowEventCallException
		extends GatewayCallException
	{
		private final UnfollowEventCallErrorCode errorCode;
		private final UnfollowEventCallMessageToken messageToken;

		public UnfollowEventCallException(UnfollowEventCallErrorCode errorCode) {
			super();
			this.errorCode = errorCode;
			this.messageToken = null;
		}

		public UnfollowEventCallException(UnfollowEventCallErrorCode errorCode, Exception e) {
			super(e);
			this.errorCode = errorCode;
			this.messageToken = null;
		}

		public UnfollowEventCallException(UnfollowEventCallErrorCode errorCode, AmfObject mixed, UnfollowEventCallMessageToken messageToken) {
			super(mixed);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}

		public final UnfollowEventCallErrorCode getErrorCode() {
			return errorCode;
		}

		@Override
		public final String toString() {
			return String.format("%s: %s", super.toString(), errorCode);
		}
	}

	/**
	 * Each gateway callback ends in one of these, either inline or through the executor.
	 */
	public static interface UnfollowEventListener {
		void onSuccess(UnfollowEventResult result);

		void onFailure(UnfollowEventCallException e);
	}

	private UnfollowEventListener listener;
	/**
	 * Null makes notifySuccess and notifyFailure call the listener directly on the gateway
	 * callback thread; callFuture insists on null.
	 */
	private Executor executor;

	public UnfollowEventCall() {
		this(null, null);
	}

	public UnfollowEventCall(UnfollowEventListener listener) {
		this(listener, null);
	}

	public UnfollowEventCall(UnfollowEventListener listener, Executor executor) {
		this.listener = listener;
		this.executor = executor;
	}

	/**
	 * Base-class defaults, the locale from GWUtil, and the three caller values under their request
	 * keys.
	 */
	private AmfObject buildParams(String userName, String sessionId, String eventId) {
		AmfObject o = createDefaultParams();
		o.chainString("locale", GWUtil.getFixedupLocale().toString());
		o.chainString("userName", userName);
		o.chainString("sessionId", sessionId);
		o.chainString("eventId", eventId);
		return o;
	}

	private static UnfollowEventResult parseResponse(AmfObject r) throws UnfollowEventCallException {
		AmfObject tmp;

		// An error object outranks the success flag: its code is logged and errorTokens, which may
		// be null, goes into an InvalidResponse exception.
		if ((tmp = r.chainExtract("error")) != null) {
			AmfObject c = r.chainExtract("errorTokens");
			final String ecode = tmp.chainExtractString("code");
			LOG.warn("Unknown error code: {}", ecode);

			throw new UnfollowEventCallException(UnfollowEventCallErrorCode.InvalidResponse, c, null);
		}

		boolean hasSuccess;
		// success needs a present, boolean and true success field; hasSuccess drops the last
		// condition. A false boolean throws Unsuccessful without logging, while a missing or
		// non-boolean field logs first and then throws Unsuccessful.
		boolean success = (hasSuccess = (tmp = r.chainExtract("success")) != null && tmp.type == AmfValue.BOOL) && tmp.boolValue;
		if (success) {
			try {
				final UnfollowEventResult result = new UnfollowEventResult();

				// If eventId is absent or cannot be converted, the exception lands in the catch
				// below, which dumps the reply and reports InvalidResponse even though success was
				// true.
				result.eventId = r.chainExtract("eventId").stringValue();

				return result;
			}
			catch (Exception e) {
				AmfObject.chainDump(LOG, r);

				throw new UnfollowEventCallException(UnfollowEventCallErrorCode.InvalidResponse, e);
			}
		}

		if (!hasSuccess)
			LOG.error("GW response has no \"success\" field: {}", r);

		throw new UnfollowEventCallException(UnfollowEventCallErrorCode.Unsuccessful);
	}

	/**
	 * Waits for the reply; only transport errors are wrapped as HttpError here, and parse errors
	 * arrive already coded from parseResponse.
	 */
	public final UnfollowEventResult call(String userName, String sessionId, String eventId) throws UnfollowEventCallException {
		final AmfObject params = buildParams(userName, sessionId, eventId);

		final AmfObject response;
		try {
			response = callRGWSecure("Velbedex.unfollowEvent", params);
		} catch (GatewayException e) {
			throw new UnfollowEventCallException(UnfollowEventCallErrorCode.HttpError, e);
		}

		return parseResponse(response);
	}

	/**
	 * No executor means an immediate call on the current thread; otherwise the listener call is
	 * posted to the executor.
	 */
	private void notifySuccess(final UnfollowEventResult result) {
		if (executor == null)
			listener.onSuccess(result);
		else
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess(result);
				}
			});
	}

	private void notifyFailure(final UnfollowEventCallException e) {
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
	 * Non-blocking: returns as soon as callRGWSecure accepts the request and the callback object,
	 * and the result later reaches the stored listener.
	 */
	public final void callAsync(String userName, String sessionId, String eventId) {
		final AmfObject params = buildParams(userName, sessionId, eventId);

		callRGWSecure("Velbedex.unfollowEvent", params, new OnGatewayResultListener() {
			@Override
			public void onGatewayResult(AmfObject response) {
				final UnfollowEventResult result;
				try {
					result = parseResponse(response);
				} catch (UnfollowEventCallException e) {
					notifyFailure(e);
					return;
				}

				notifySuccess(result);
			}

			@Override
			public void onGatewayException(GatewayException e) {
				notifyFailure(new UnfollowEventCallException(UnfollowEventCallErrorCode.HttpError, e));
			}
		});
	}

	public final ListenableFuture<UnfollowEventResult> callFuture(String userName, String sessionId, String eventId) {
		// Requires an instance built with neither listener nor executor, and allows one call only,
		// because the listener assigned below then fails this check.
		Preconditions.checkState(listener == null);
		Preconditions.checkState(executor == null);

		final SettableFuture<UnfollowEventResult> future = SettableFuture.create();

		// Set before callAsync so the callback can reach it; the future completes on the gateway
		// callback thread since no executor is present.
		listener = new UnfollowEventListener() {
			@Override
			public void onSuccess(UnfollowEventResult result) {
				future.set(result);
			}

			@Override
			public void onFailure(UnfollowEventCallException e) {
				future.setException(e);
			}
		};

		callAsync(userName, sessionId, eventId);

		return future;
	}
}
