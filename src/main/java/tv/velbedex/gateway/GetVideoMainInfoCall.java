/*
 * Wraps the gateway method Video.getMainInfo: it builds a request from a user name, session id and
 * file name, sends it through the base class's secure gateway call, and turns the reply into a
 * MainInfo with file size, duration and site URL. fetch does this on the caller's thread and
 * throws on failure. fetchAsync hands the result or error to the stored listener, either directly
 * or through the stored executor. fetchFuture installs its own listener and wraps fetchAsync in a
 * future, and every failure reaches callers as GetVideoMainInfoCallException with a single error
 * code.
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
 * Video.getMainInfo
 */
public final class GetVideoMainInfoCall extends GatewayBase {
	private static final Logger LOG = LoggerFactory.getLogger(GetVideoMainInfoCall.class);
	
	/**
	 * In this class HttpError means the gateway call itself failed and Unsuccessful means the
	 * reply had success set to false. InvalidResponse covers an error object, a missing or
	 * non-boolean success field, or result fields that cannot be read.
	 */
	public enum GetVideoMainInfoCallErrorCode {
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse,
	}
	
	/**
	 * Has no constants, so the only message token any constructor can store is null.
	 */
	public enum GetVideoMainInfoCallMessageToken {
		;
	}
	
	/**
	 * Pairs the error code with whatever the base exception keeps: a cause, the reply's error
	 * tokens, or nothing.
	 */
	public final static class GetVideoMainInfoCallException extends GatewayCallException {
		private final GetVideoMainInfoCallErrorCode errorCode;
		private final GetVideoMainInfoCallMessageToken messageToken;
		
		
		public GetVideoMainInfoCallException(GetVideoMainInfoCallErrorCode errorCode) {
			super();
			this.errorCode = errorCode;
			this.messageToken = null;
		}
		
		public GetVideoMainInfoCallException(GetVideoMainInfoCallErrorCode errorCode, Exception cause) {
			super(cause);
			this.errorCode = errorCode;
			this.messageToken = null;
		}
		
		/**
		 * Used for replies that carry an error object; the tokens are handed to the base
		 * exception.
		 */
		public GetVideoMainInfoCallException(GetVideoMainInfoCallErrorCode errorCode, AmfObject errorTokens, GetVideoMainInfoCallMessageToken messageToken) {
			super(errorTokens);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}
		
		
		public final GetVideoMainInfoCallErrorCode getErrorCode() {
			return errorCode;
		}
		
		@Override
		public final String toString() {
			// Appends the error code to the base text, e.g. the base string followed by ":
			// HttpError".
			return String.format("%s: %s", super.toString(), errorCode);
		}
	}
	
	/**
	 * Mutable holder filled only by parseResponse; duration keeps the double the reply gives, with
	 * no unit conversion.
	 */
	public static final class MainInfo {
		/**
		 * Video.getMainInfo result
		 */
		public int fileSize;
		public double duration;
		public String siteUrl;
		
		
		@Override
		public final String toString() {
			return MoreObjects.toStringHelper(this)
					.add("fileSize", fileSize)
					.add("duration", duration)
					.add("siteUrl", siteUrl)
					.toString();
		}
	}
	
	
	public interface Listener {
		void onResult(MainInfo result);
		void onError(GetVideoMainInfoCallException error);
	}
	
	
	/**
	 * fetchAsync needs this to be non-null, since both dispatch methods call it directly;
	 * fetchFuture sets it on an instance built without one.
	 */
	private Listener listener;
	
	/**
	 * When null, listener callbacks run on whichever thread delivers the gateway reply; otherwise
	 * each callback is posted to this executor.
	 */
	private Executor executor;
	
	
	public GetVideoMainInfoCall() {
		this(null, null);
	}
	
	public GetVideoMainInfoCall(Listener listener) {
		this(listener, null);
	}
	
	/**
	 * @param listener This object's result or error will be called through listener's
	 * appropriate callback method, or
	 * @param executor via this executor.
	 */
	public GetVideoMainInfoCall(Listener listener, Executor executor) {
		this.listener = listener;
		this.executor = executor;
	}

	/**
	 * Starts from the base class's default parameters and adds the locale from GWUtil plus the
	 * three caller values, all as strings.
	 */
	private AmfObject createParams(String userName, String sessionId, String fileName) {
		AmfObject params;
		
		params = createDefaultParams();
		
		params.chainString("locale", GWUtil.getFixedupLocale().toString());
		params.chainString("userName", userName);
		params.chainString("sessionId", sessionId);
		params.chainString("fileName", fileName);
		
		return params;
	}
	
	/**
	 * The checks run in a fixed order. An error object wins even if success is also present; next,
	 * success must exist as a boolean; only a true success lets the result fields be read. Any
	 * error code is logged as unknown, and the exception carries the reply's errorTokens with code
	 * InvalidResponse.
	 */
	private static MainInfo parseResponse(AmfObject response) throws GetVideoMainInfoCallException {
		AmfObject error, success;
		
		error = response.chainExtract("error");
		if(error != null) {
			AmfObject errorTokens = response.chainExtract("errorTokens");
			String code = error.chainExtractString("code");
			LOG.warn("Unknown error code: {}", code);
			throw new GetVideoMainInfoCallException(GetVideoMainInfoCallErrorCode.InvalidResponse, errorTokens, null);
		}
		
		success = response.chainExtract("success");
		if(success == null || success.type != AmfValue.BOOL) {
			LOG.error("GW response has no \"success\" field: {}", response);
			throw new GetVideoMainInfoCallException(GetVideoMainInfoCallErrorCode.InvalidResponse);
		}
		if(!success.boolValue) {
			throw new GetVideoMainInfoCallException(GetVideoMainInfoCallErrorCode.Unsuccessful);
		}
		
		// A failure while reading any of the three fields is logged with a dump of the whole reply
		// and rethrown as InvalidResponse, with that failure as the cause.
		try {
			MainInfo mainInfo = new MainInfo();
			
			int fileSize = response.chainExtract("fileSize").intValue();
			double duration = response.chainExtract("duration").doubleValue();
			String siteUrl = response.chainExtract("siteUrl").stringValue();
			
			mainInfo.fileSize = fileSize;
			mainInfo.duration = duration;
			mainInfo.siteUrl = siteUrl;
			return mainInfo;
			
		}
		catch(Exception e) {
			AmfObject.chainDump(LOG, response);
			throw new GetVideoMainInfoCallException(GetVideoMainInfoCallErrorCode.InvalidResponse, e);
		}
	}

	/**
	 * Blocking path: gateway failures become HttpError, and reply problems come from
	 * parseResponse; listener and executor are not used.
	 */
	public final MainInfo fetch(String userName, String sessionId, String fileName) throws GetVideoMainInfoCallException {
		AmfObject params, response;
		
		params = createParams(userName, sessionId, fileName);
		
		try {
			response = callRGWSecure("Video.getMainInfo", params);
		}
		catch(GatewayException e) {
			throw new GetVideoMainInfoCallException(GetVideoMainInfoCallErrorCode.HttpError, e);
		}
		
		return parseResponse(response);
	}
	
	/**
	 * Follows the same dispatch rule as dispatchError, so a result and an error reach the listener
	 * on the same kind of thread.
	 */
	private void dispatchResult(final MainInfo result) {
		if(executor == null) {
			listener.onResult(result);
		}
		else {
			executor.execute(new Runnable() {
				
				@Override
				public void run() {
					listener.onResult(result);
				}
			});
		}
	}
	
	private void dispatchError(final GetVideoMainInfoCallException error) {
		if(executor == null) {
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
	 * Returns at once and does its work when the base class calls back. Each reply leads to either
	 * dispatchResult or dispatchError; the early return after a parse error keeps the listener
	 * from getting both.
	 */
	public final void fetchAsync(String userName, String sessionId, String fileName) {
		AmfObject params;
		
		params = createParams(userName, sessionId, fileName);
		
		callRGWSecure("Video.getMainInfo", params, new OnGatewayResultListener() {
			
			@Override
			public void onGatewayResult(AmfObject response) {
				MainInfo result;
				try {
					result = parseResponse(response);
				}
				catch(GetVideoMainInfoCallException error) {
					dispatchError(error);
					return;
				}
				
				dispatchResult(result);
			}
			
			@Override
			public void onGatewayException(GatewayException e) {
				dispatchError(new GetVideoMainInfoCallException(GetVideoMainInfoCallErrorCode.HttpError, e));
			}
		});
	}
	
	/**
	 * Works only on an instance built with no listener and no executor; the checks throw
	 * otherwise. Because it then stores its own listener, a second call on the same instance fails
	 * the first check, so each instance yields one future.
	 */
	public final ListenableFuture<MainInfo> fetchFuture(String userName, String sessionId, String fileName) {
		Preconditions.checkState(listener == null);
		Preconditions.checkState(executor == null);
		
		final SettableFuture<MainInfo> future = SettableFuture.create();
		
		listener = new Listener() {
			
			@Override
			public void onResult(MainInfo result) {
				future.set(result);
			}
			
			@Override
			public void onError(GetVideoMainInfoCallException error) {
				future.setException(error);
			}
		};
		
		fetchAsync(userName, sessionId, fileName);
		
		return future;
	}
}
