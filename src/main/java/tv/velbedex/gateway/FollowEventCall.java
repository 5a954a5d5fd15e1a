/*
 * Makes the current user follow an event through the gateway method Velbedex.followEvent and, on
 * success, returns the eventId read back from the reply as a FollowEventResult. The blocking
 * followEvent, the callback-based followEventAsync and followEventFuture all build requests with
 * buildParams and parse replies with checkResponse. checkResponse either throws
 * FollowEventCallException or returns the result. Async outcomes go to the stored callback through
 * notifySuccess or notifyFailure, on the executor if one was given.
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
 * Follows event on user's behalf.
 * 
 */
public final class FollowEventCall extends GatewayBase {
	private static final Logger logger = LoggerFactory.getLogger(FollowEventCall.class);
	
	
	/**
	 * onSuccess receives the FollowEventResult that checkResponse built from the reply.
	 */
	public interface FollowEventCallback {
		void onSuccess(final FollowEventResult result);
		void onFailure(final FollowEventCallException ex);
	}

	
	/**
	 * InvalidResponse covers two cases: an error object in the reply, or a successful reply whose
	 * eventId cannot be read.
	 */
	public enum FollowEventCallErrorCode {
		/**
		 * The request was invalid.
		 */
		InvalidRequest,

		/**
		 * HTTP error occurred.
		 */
		HttpError,

		/**
		 * The response says unsuccessful but no error code provided.
		 */
		Unsuccessful,
		
		/**
		 * The response could not be interpreted
		 */
		InvalidResponse,	
		;
	}
	
	
	public enum FollowEventCallMessageToken {
	};

	
	/**
	 * Server rejections carry the reply's errorTokens, and unreadable replies or gateway failures
	 * carry the causing exception.
	 */
	public static final class FollowEventCallException extends GatewayCallException {		
		private final FollowEventCallErrorCode errorCode;
		private final FollowEventCallMessageToken messageToken;
		
		public FollowEventCallException(final FollowEventCallErrorCode errorCode) {
			this.errorCode = errorCode;
			this.messageToken = null;
		}
		
		public FollowEventCallException(final FollowEventCallErrorCode errorCode, final Exception ex) {
			super(ex);
			this.errorCode = errorCode;
			this.messageToken = null;
		}
		
		public FollowEventCallException(final FollowEventCallErrorCode errorCode, final AmfObject errorTokens, final FollowEventCallMessageToken messageToken) {
			super(errorTokens);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}
		
		public FollowEventCallErrorCode getErrorCode() {
			return errorCode;
		}
		
		@Override
		public String toString() {
			return String.format("%s: %s", super.toString(), errorCode);
		}
	}

	
	/**
	 * Replaced by followEventFuture, so it is not final; followEventAsync needs it set, because
	 * the notify methods call it without a null check.
	 */
	private FollowEventCall.FollowEventCallback callback;
	private Executor executor;
	
	
	/**
	 * Leaves callback and executor null, the state that followEventFuture requires.
	 */
	public FollowEventCall() {
		this(null, null);
	}
	
	
	public FollowEventCall(final FollowEventCall.FollowEventCallback callback) {
		this(callback, null);
	}
	
	
	/**
	 * Creates a new Call object.
	 * 
	 * @param callback async callback called when the request has finished
	 * @param executor executor to use for invoking the callback methods
	 */
	public FollowEventCall(final FollowEventCall.FollowEventCallback callback, final Executor executor) {
		this.callback = callback;
		this.executor = executor;
	}
	

	private AmfObject buildParams(final String userName, final String sessionId, final String eventId) {
		final AmfObject params = createDefaultParams();
		params.chainString("locale", GWUtil.getFixedupLocale().toString());
		params.chainString("userName", userName);
		params.chainString("sessionId", sessionId);
		params.chainString("eventId", eventId);
		return params;
	}
	
	
	/**
	 * Checks run in a fixed order. An error object always gives InvalidResponse. Then success must
	 * be a true AMF boolean, or the result is Unsuccessful. Only then is eventId read. For
	 * example, success true with eventId set returns a result holding that string.
	 */
	private static FollowEventResult checkResponse(final AmfObject response) throws FollowEventCallException {
		final AmfObject error = response.chainExtract("error");
		if(null != error) {
			final AmfObject errorTokens = response.chainExtract("errorTokens");
			final String code = error.chainExtractString("code");
			logger.warn("Unknown error code: {}", code);
			throw new FollowEventCallException(FollowEventCallErrorCode.InvalidResponse, errorTokens, null);
		}

		final AmfObject isSuccessful = response.chainExtract("success");
		final boolean found = (null != isSuccessful) && (isSuccessful.type == AmfValue.BOOL);
		if(!found || !isSuccessful.boolValue) {
			if(!found) {
				logger.error("GW response has no \"success\" field: {}", response);
			}

			throw new FollowEventCallException(FollowEventCallErrorCode.Unsuccessful);
		} else {
			// Any exception while reading eventId, for example when chainExtract returns null
			// because the field is absent, dumps the whole reply to the log and becomes
			// InvalidResponse wrapping the cause.
			try {
				final FollowEventResult result = new FollowEventResult();
				result.eventId = response.chainExtract("eventId").stringValue();
				return result;
			} catch (final Exception ex) {
				AmfObject.chainDump(logger, response);
				throw new FollowEventCallException(FollowEventCallErrorCode.InvalidResponse, ex);
			}
		}
	}

	
	/**
	 * Blocks for the round trip, returns the parsed result and uses neither the callback nor the
	 * executor.
	 */
	public FollowEventResult followEvent(final String userName, final String sessionId, final String eventId) throws FollowEventCallException {
		final AmfObject params = buildParams(userName, sessionId, eventId);
		final AmfObject result;
		try {
			result = callRGWSecure("Velbedex.followEvent", params);
		} catch (final GatewayException ex) {
			throw new FollowEventCallException(FollowEventCallErrorCode.HttpError, ex);
		}
		
		return checkResponse(result);
	}
	

	/**
	 * The result is captured by the Runnable, so the executor may run it later on another thread.
	 */
	private void notifySuccess(final FollowEventResult result) {
		if(null == executor) {
			callback.onSuccess(result);
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess(result);
				}
			});
		}
	}

	
	private void notifyFailure(final FollowEventCallException ex) {
		if(null == executor) {
			callback.onFailure(ex);
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					callback.onFailure(ex);
				}
			});
		}
	}

	
	/**
	 * 
	 * @param userName user name
	 * @param sessionId session ID
	 * @param eventId event ID
	 */
	public void followEventAsync(final String userName, final String sessionId, final String eventId) {
		final AmfObject params = buildParams(userName, sessionId, eventId);
		callRGWSecure("Velbedex.followEvent", params, new OnGatewayResultListener() {
			@Override
			public void onGatewayResult(final AmfObject result) {
				// The result is assigned only if checkResponse returned normally; the return after
				// notifyFailure keeps the two callbacks exclusive.
				final FollowEventResult fer;
				try {
					fer = checkResponse(result);
				} catch (final FollowEventCallException ex) {
					notifyFailure(ex);
					return;
				}
				
				notifySuccess(fer);
			}
			
			@Override
			public void onGatewayException(final GatewayException ex) {
				notifyFailure(new FollowEventCallException(FollowEventCallErrorCode.HttpError, ex));
			}
		});

	}
	
	
	/**
	 * Both state checks fail unless the instance was built with the no-argument constructor and
	 * has not had a future requested before.
	 */
	public ListenableFuture<FollowEventResult> followEventFuture(final String userName, final String sessionId, final String eventId) {
		Preconditions.checkState(null == callback);
		Preconditions.checkState(null == executor);
		
		final SettableFuture<FollowEventResult> future = SettableFuture.create();
		// With no executor, the future is completed on the thread running the gateway listener,
		// holding the parsed result or the exception.
		callback = new FollowEventCallback() {
			@Override
			public void onSuccess(final FollowEventResult result) {
				future.set(result);
			}

			@Override
			public void onFailure(final FollowEventCallException ex) {
				future.setException(ex);
			}
		};

		followEventAsync(userName, sessionId, eventId);
		
		return future;
	}
	
	
	/**
	 * Holds the eventId echoed in a successful reply; its fields are public and mutable, and
	 * toString prints only eventId.
	 */
	public static final class FollowEventResult {
		public String eventId;
		
		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("eventId", eventId).toString();
		}
	}
}
