/*
 * Makes the current user follow a channel by sending channelId to the remote gateway method
 * Velbedex.followUser, either as a blocking call, through a callback or as a future.
 * followChannel, followChannelAsync and followChannelFuture share buildParams for the request and
 * checkResponse for the reply. The async and future paths report through notifySuccess and
 * notifyFailure, using the stored callback and executor. No server error code is told apart: any
 * error object in the reply becomes InvalidResponse.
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

/**
 * Follows channel on user's behalf.
 * 
 */
public final class FollowChannelCall extends GatewayBase {
	private static final Logger logger = LoggerFactory.getLogger(FollowChannelCall.class);
	
	
	public interface FollowChannelCallback {
		void onSuccess();
		void onFailure(final FollowChannelCallException ex);
	}

	
	/**
	 * From this class, HttpError means the gateway call threw, InvalidResponse means the reply
	 * held an error, and Unsuccessful means the success flag was missing, not boolean, or false.
	 */
	public enum FollowChannelCallErrorCode {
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
	
	
	public enum FollowChannelCallMessageToken {
	};

	
	/**
	 * Server rejections carry the reply's errorTokens, HttpError carries the gateway exception,
	 * and Unsuccessful carries neither.
	 */
	public static final class FollowChannelCallException extends GatewayCallException {		
		private final FollowChannelCallErrorCode errorCode;
		private final FollowChannelCallMessageToken messageToken;
		
		public FollowChannelCallException(final FollowChannelCallErrorCode errorCode) {
			this.errorCode = errorCode;
			this.messageToken = null;
		}
		
		public FollowChannelCallException(final FollowChannelCallErrorCode errorCode, final Exception ex) {
			super(ex);
			this.errorCode = errorCode;
			this.messageToken = null;
		}
		
		public FollowChannelCallException(final FollowChannelCallErrorCode errorCode, final AmfObject errorTokens, final FollowChannelCallMessageToken messageToken) {
			super(errorTokens);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}
		
		public FollowChannelCallErrorCode getErrorCode() {
			return errorCode;
		}
		
		@Override
		public String toString() {
			return String.format("%s: %s", super.toString(), errorCode);
		}
	}

	
	/**
	 * Replaced by followChannelFuture, so it is not final; notifySuccess and notifyFailure call it
	 * without a null check, which means followChannelAsync needs it set.
	 */
	private FollowChannelCall.FollowChannelCallback callback;
	/**
	 * When null, callbacks run on the thread that delivers the gateway result.
	 */
	private Executor executor;
	
	
	/**
	 * Leaves both fields null, the only state in which followChannelFuture may be called.
	 */
	public FollowChannelCall() {
		this(null, null);
	}
	
	
	public FollowChannelCall(final FollowChannelCall.FollowChannelCallback callback) {
		this(callback, null);
	}
	
	
	/**
	 * Creates a new Call object.
	 * 
	 * @param callback async callback called when the request has finished
	 * @param executor executor to use for invoking the callback methods
	 */
	public FollowChannelCall(final FollowChannelCall.FollowChannelCallback callback, final Executor executor) {
		this.callback = callback;
		this.executor = executor;
	}
	

	/**
	 * The target channel goes under the key channelId, beside the default parameters, the fixed-up
	 * locale and the user credentials.
	 */
	private AmfObject buildParams(final String userName, final String sessionId, final String channelId) {
		final AmfObject params = createDefaultParams();
		params.chainString("locale", GWUtil.getFixedupLocale().toString());
		params.chainString("userName", userName);
		params.chainString("sessionId", sessionId);
		params.chainString("channelId", channelId);
		return params;
	}
	
	
	/**
	 * Every error code is logged as unknown and thrown as InvalidResponse with the reply's
	 * errorTokens, before success is looked at. For example, a reply with any error code gives
	 * InvalidResponse; success false gives Unsuccessful with no log; a reply with neither field
	 * logs an error and then gives Unsuccessful.
	 */
	private static void checkResponse(final AmfObject response) throws FollowChannelCallException {
		final AmfObject error = response.chainExtract("error");
		if(null != error) {
			final AmfObject errorTokens = response.chainExtract("errorTokens");
			final String code = error.chainExtractString("code");
			logger.warn("Unknown error code: {}", code);
			throw new FollowChannelCallException(FollowChannelCallErrorCode.InvalidResponse, errorTokens, null);
		}

		final AmfObject isSuccessful = response.chainExtract("success");
		final boolean found = (null != isSuccessful) && (isSuccessful.type == AmfValue.BOOL);
		if(!found || !isSuccessful.boolValue) {
			if(!found) {
				logger.error("GW response has no \"success\" field: {}", response);
			}

			throw new FollowChannelCallException(FollowChannelCallErrorCode.Unsuccessful);
		}
	}

	
	/**
	 * Blocks the calling thread and ignores the callback and executor; a GatewayException becomes
	 * HttpError, and other failures come from checkResponse.
	 */
	public void followChannel(final String userName, final String sessionId, final String channelId) throws FollowChannelCallException {
		final AmfObject params = buildParams(userName, sessionId, channelId);
		final AmfObject result;
		try {
			// The remote method is Velbedex.followUser, with the channel sent as channelId;
			// followChannelAsync calls the same method and must be kept in step.
			result = callRGWSecure("Velbedex.followUser", params);
		} catch (final GatewayException ex) {
			throw new FollowChannelCallException(FollowChannelCallErrorCode.HttpError, ex);
		}
		
		checkResponse(result);
	}
	

	private void notifySuccess() {
		// With an executor, the callback is queued and this returns immediately; otherwise it runs
		// inline in the gateway listener.
		if(null == executor) {
			callback.onSuccess();
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess();
				}
			});
		}
	}

	
	private void notifyFailure(final FollowChannelCallException ex) {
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
	 * @param channelId channel ID
	 */
	public void followChannelAsync(final String userName, final String sessionId, final String channelId) {
		final AmfObject params = buildParams(userName, sessionId, channelId);
		// Returns once the request is handed over; the outcome arrives later through this
		// listener.
		callRGWSecure("Velbedex.followUser", params, new OnGatewayResultListener() {
			@Override
			public void onGatewayResult(final AmfObject result) {
				try {
					checkResponse(result);
				} catch (final FollowChannelCallException ex) {
					notifyFailure(ex);
					// Stops a rejected reply from falling through to notifySuccess.
					return;
				}
				
				notifySuccess();
			}
			
			@Override
			public void onGatewayException(final GatewayException ex) {
				notifyFailure(new FollowChannelCallException(FollowChannelCallErrorCode.HttpError, ex));
			}
		});
	}
	
	
	public ListenableFuture<Void> followChannelFuture(final String userName, final String sessionId, final String channelId) {
		// Fails on an instance built with a callback or executor, and on a second call, because
		// the callback set below remains in place.
		Preconditions.checkState(null == callback);
		Preconditions.checkState(null == executor);
		
		final SettableFuture<Void> future = SettableFuture.create();
		// Maps success to a null value and failure to the exception, so callers of the future get
		// the FollowChannelCallException as the failure cause.
		callback = new FollowChannelCallback() {
			@Override
			public void onSuccess() {
				future.set(null);
			}

			@Override
			public void onFailure(final FollowChannelCallException ex) {
				future.setException(ex);
			}
		};

		followChannelAsync(userName, sessionId, channelId);
		
		return future;
	}
}
