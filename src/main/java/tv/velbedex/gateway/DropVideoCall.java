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
 * Drops a video.
 *  
 * @see DropVideoCallback
 */
public final class DropVideoCall extends GatewayBase {
	private static final Logger logger = LoggerFactory.getLogger(DropVideoCall.class);
	
	
	public interface DropVideoCallback {
		void onSuccess();
		void onFailure(final DropVideoCallException ex);
	}

	
	public enum DropVideoCallErrorCode {
		/**
		 * The request was invalid.
		 */
		InvalidRequest,

		/**
		 * The Gateway threw an exception, which was caught by this module, and is now wrapped in this exception.
		 */
		HttpError,

		/**
		 * The response says unsuccessful but no error code provided.
		 */
		Unsuccessful,
		
		/**
		 * The response could not be interpreted.
		 */
		InvalidResponse,
		
		DropVideoCallNonExistentVideo,

		DropVideoCallNonExistentUserOrSession,
		;
	}
	
	
	public enum DropVideoCallMessageToken {		
		;
	};

	
	public static final class DropVideoCallException extends GatewayCallException {
		private final DropVideoCallErrorCode errorCode;
		/**
		 * The token enum has no constants, so this field can only ever be null.
		 */
		private final DropVideoCallMessageToken messageToken;
		
		public DropVideoCallException(final DropVideoCallErrorCode errorCode) {
			this.errorCode = errorCode;
			this.messageToken = null;
		}
		
		public DropVideoCallException(final DropVideoCallErrorCode errorCode, final Exception ex) {
			super(ex);
			this.errorCode = errorCode;
			this.messageToken = null;
		}
		
		public DropVideoCallException(final DropVideoCallErrorCode errorCode, final AmfObject errorTokens, final DropVideoCallMessageToken messageToken) {
			super(errorTokens);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}
		
		public DropVideoCallErrorCode getErrorCode() {
			return errorCode;
		}
		
		@Override
		public String toString() {
			// Appends the error code, e.g. "<base text>: DropVideoCallNonExistentVideo".
			return String.format("%s: %s", super.toString(), errorCode);
		}
	}

	
	/**
	 * Not final because dropVideoFuture installs its own callback here.
	 */
	private DropVideoCall.DropVideoCallback callback;
	private Executor executor;
	
	
	public DropVideoCall() {
		this(null, null);
	}
	
	
	public DropVideoCall(final DropVideoCall.DropVideoCallback callback) {
		this(callback, null);
	}
	
	
	/**
	 * Creates a new Call object.
	 * 
	 * @param callback async callback called when the request has finished
	 * @param executor executor to use for invoking the callback methods
	 */
	public DropVideoCall(final DropVideoCall.DropVideoCallback callback, final Executor executor) {
		this.callback = callback;
		this.executor = executor;
	}
	

	private AmfObject buildParams(final String userName, final String sessionId, final String fileName) {
		final AmfObject params = createDefaultParams();
		params.chainString("locale", GWUtil.getFixedupLocale().toString());
		params.chainString("userName", userName);
		params.chainString("sessionId", sessionId);
		params.chainString("fileName", fileName);
		return params;
	}
	
	
	/**
	 * Maps a gateway response to either a normal return or a typed exception. An "error" entry is
	 * checked first and always wins, even if "success" is also true.
	 */
	private static void checkResponse(final AmfObject response) throws DropVideoCallException {
		final AmfObject error = response.chainExtract("error");
		if(null != error) {
			final AmfObject errorTokens = response.chainExtract("errorTokens");
			final String code = error.chainExtractString("code");
			if(code.equals("E_NONEXISTENT_VIDEO")) {
				throw new DropVideoCallException(DropVideoCallErrorCode.DropVideoCallNonExistentVideo, errorTokens, null);
			} else if(code.equals("E_AUTHENTICATION")) {
				throw new DropVideoCallException(DropVideoCallErrorCode.DropVideoCallNonExistentUserOrSession, errorTokens, null);
			} else {
				// Codes other than the two above become InvalidResponse, not Unsuccessful, so an
				// unrecognised rejection stays distinct from a plain failure.
				logger.warn("Unknown error code: {}", code);
				throw new DropVideoCallException(DropVideoCallErrorCode.InvalidResponse, errorTokens, null);
			}
		}

		// Reached only without an "error" entry. A missing "success" field, one of another type,
		// and false all give Unsuccessful; only the first two are logged.
		final AmfObject isSuccessful = response.chainExtract("success");
		final boolean found = (null != isSuccessful) && (isSuccessful.type == AmfValue.BOOL);
		if(!found || !isSuccessful.boolValue) {
			if(!found) {
				logger.error("GW response has no \"success\" field: {}", response);
			}

			throw new DropVideoCallException(DropVideoCallErrorCode.Unsuccessful);
		}
	}

	
	/**
	 * Synchronous gateway call. Invokes the remote gateway, checks the response and throws an exception if necessary.
	 * 
	 * @param fileName file name of the video to be dropped
	 * @throws DropVideoCallException if it is rejected
	 */
	public void dropVideo(final String userName, final String sessionId, final String fileName) throws DropVideoCallException {
		final AmfObject params = buildParams(userName, sessionId, fileName);
		final AmfObject result;
		try {
			result = callRGWSecure("Video.dropVideo", params);
		} catch (final GatewayException ex) {
			throw new DropVideoCallException(DropVideoCallErrorCode.HttpError, ex);
		}
		
		checkResponse(result);
	}
	

	/**
	 * Without an executor the callback runs on the thread that delivers the gateway result. A
	 * callback must be set, at construction or by dropVideoFuture.
	 */
	private void notifySuccess() {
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

	
	private void notifyFailure(final DropVideoCallException ex) {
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
	 * Asynchronous gateway call. It invokes a remote gateway method -- which may take some time --, and calls the
	 * callback supplied at construction time depending on the outcome.
	 * 
	 * 
	 * @param fileName file name of the video to be dropped
	 */
	public void dropVideoAsync(final String userName, final String sessionId, final String fileName) {
		final AmfObject params = buildParams(userName, sessionId, fileName);
		callRGWSecure("Video.dropVideo", params, new OnGatewayResultListener() {
			@Override
			public void onGatewayResult(final AmfObject result) {
				try {
					checkResponse(result);
				} catch (final DropVideoCallException ex) {
					// Return so a rejected response never also reports success; each result
					// produces exactly one notification.
					notifyFailure(ex);
					return;
				}
				
				notifySuccess();
			}
			
			@Override
			public void onGatewayException(final GatewayException ex) {
				// Transport failures reach the callback as HttpError, as in dropVideo.
				notifyFailure(new DropVideoCallException(DropVideoCallErrorCode.HttpError, ex));
			}
		});
	}
	

	public ListenableFuture<Void> dropVideoFuture(final String userName, final String sessionId, final String fileName) {
		// The future installs its own callback and completes it directly, so the instance must
		// have neither a callback nor an executor. The callback stays set afterwards, so a second
		// Future call on the same instance fails this check.
		Preconditions.checkState(null == callback);
		Preconditions.checkState(null == executor);
		
		final SettableFuture<Void> future = SettableFuture.create();
		callback = new DropVideoCallback() {
			@Override
			public void onSuccess() {
				future.set(null);
			}

			@Override
			public void onFailure(final DropVideoCallException ex) {
				future.setException(ex);
			}
		};

		dropVideoAsync(userName, sessionId, fileName);
		
		return future;
	}
}
