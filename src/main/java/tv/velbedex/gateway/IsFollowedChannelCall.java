/*
 * Wraps the gateway method Velbedex.isFollowedChannel: it sends a user name, session id and
 * channel id through the base class's secure gateway call and returns a FollowedResult with one
 * boolean. fetch blocks and throws. fetchAsync reports to the stored listener, inline or through
 * the stored executor. fetchFuture installs its own listener and returns a future completed by
 * fetchAsync. Every failure is an IsFollowedChannelCallException with one error code.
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
 * Velbedex.isFollowedChannel
 */
public final class IsFollowedChannelCall extends GatewayBase {
	private static final Logger LOG = LoggerFactory.getLogger(IsFollowedChannelCall.class);
	
	/**
	 * HttpError marks a failed gateway call. Unsuccessful marks a false, missing or non-boolean
	 * success field. InvalidResponse marks an error object or an unreadable followed field.
	 */
	public enum IsFollowedChannelCallErrorCode {
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse,
	}
	
	/**
	 * Has no constants, so any stored message token is null.
	 */
	public enum IsFollowedChannelCallMessageToken {
		;
	}
	
	/**
	 * Adds an error code to the base exception's cause or error tokens.
	 */
	public final static class IsFollowedChannelCallException extends GatewayCallException {
		private final IsFollowedChannelCallErrorCode errorCode;
		private final IsFollowedChannelCallMessageToken messageToken;
		
		
		public IsFollowedChannelCallException(IsFollowedChannelCallErrorCode errorCode) {
			super();
			this.errorCode = errorCode;
			this.messageToken = null;
		}
		
		public IsFollowedChannelCallException(IsFollowedChannelCallErrorCode errorCode, Exception cause) {
			super(cause);
			this.errorCode = errorCode;
			this.messageToken = null;
		}
		
		/**
		 * Chosen by parseResponse when the reply holds an error object.
		 */
		public IsFollowedChannelCallException(IsFollowedChannelCallErrorCode errorCode, AmfObject errorTokens, IsFollowedChannelCallMessageToken messageToken) {
			super(errorTokens);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}
		
		
		public final IsFollowedChannelCallErrorCode getErrorCode() {
			return errorCode;
		}
		
		@Override
		public final String toString() {
			return String.format("%s: %s", super.toString(), errorCode);
		}
	}
	
	public static final class FollowedResult {
		/**
		 * Velbedex.isFollowedChannel result
		 */
		public boolean followed;
		
		
		@Override
		public final String toString() {
			return MoreObjects.toStringHelper(this)
					.add("followed", followed)
					.toString();
		}
	}
	
	
	public interface Listener {
		void onResult(FollowedResult result);
		void onError(IsFollowedChannelCallException error);
	}
	
	
	/**
	 * fetchAsync needs this set; fetchFuture sets it when it starts out null.
	 */
	private Listener listener;
	
	/**
	 * Null means callbacks run inline on the reply thread; otherwise they are posted here.
	 */
	private Executor executor;
	
	
	public IsFollowedChannelCall() {
		this(null, null);
	}
	
	public IsFollowedChannelCall(Listener listener) {
		this(listener, null);
	}
	
	/**
	 * @param listener This object's result or error will be called through listener's
	 * appropriate callback method, or
	 * @param executor via this executor.
	 */
	public IsFollowedChannelCall(Listener listener, Executor executor) {
		this.listener = listener;
		this.executor = executor;
	}

	/**
	 * Adds locale, user name, session id and channel id as strings to the base class's default
	 * parameters.
	 */
	private AmfObject createParams(String userName, String sessionId, String channelId) {
		AmfObject params;
		
		params = createDefaultParams();
		
		params.chainString("locale", GWUtil.getFixedupLocale().toString());
		params.chainString("userName", userName);
		params.chainString("sessionId", sessionId);
		params.chainString("channelId", channelId);
		
		return params;
	}
	
	/**
	 * The order matters: an error object is checked before success, so a reply with both fails as
	 * InvalidResponse with its errorTokens. success must then be a true boolean before followed is
	 * read.
	 */
	private static FollowedResult parseResponse(AmfObject response) throws IsFollowedChannelCallException {
		AmfObject error, success;
		
		error = response.chainExtract("error");
		if(error != null) {
			AmfObject errorTokens = response.chainExtract("errorTokens");
			String code = error.chainExtractString("code");
			LOG.warn("Unknown error code: {}", code);
			throw new IsFollowedChannelCallException(IsFollowedChannelCallErrorCode.InvalidResponse, errorTokens, null);
		}
		
		success = response.chainExtract("success");
		// A missing or non-boolean success is reported as Unsuccessful here, like an explicit
		// false.
		if(success == null || success.type != AmfValue.BOOL) {
			LOG.error("GW response has no \"success\" field: {}", response);
			throw new IsFollowedChannelCallException(IsFollowedChannelCallErrorCode.Unsuccessful);
		}
		if(!success.boolValue) {
			throw new IsFollowedChannelCallException(IsFollowedChannelCallErrorCode.Unsuccessful);
		}
		
		try {
			FollowedResult followedResult = new FollowedResult();
			
			// followed is read from its own field, separate from success; a successful reply with
			// followed false gives a normal result, not an error.
			boolean followed = response.chainExtract("followed").boolValue();
			
			followedResult.followed = followed;
			return followedResult;
			
		}
		catch(Exception e) {
			AmfObject.chainDump(LOG, response);
			throw new IsFollowedChannelCallException(IsFollowedChannelCallErrorCode.InvalidResponse, e);
		}
	}

	/**
	 * Synchronous path: a GatewayException becomes HttpError, and reply problems come from
	 * parseResponse.
	 */
	public final FollowedResult fetch(String userName, String sessionId, String channelId) throws IsFollowedChannelCallException {
		AmfObject params, response;
		
		params = createParams(userName, sessionId, channelId);
		
		try {
			response = callRGWSecure("Velbedex.isFollowedChannel", params);
		}
		catch(GatewayException e) {
			throw new IsFollowedChannelCallException(IsFollowedChannelCallErrorCode.HttpError, e);
		}
		
		return parseResponse(response);
	}
	
	/**
	 * Same inline-or-executor rule as dispatchError.
	 */
	private void dispatchResult(final FollowedResult result) {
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
	
	private void dispatchError(final IsFollowedChannelCallException error) {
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
	 * Returns at once. Each reply ends in dispatchError or dispatchResult, and the early return
	 * after a parse failure keeps the listener from getting both.
	 */
	public final void fetchAsync(String userName, String sessionId, String channelId) {
		AmfObject params;
		
		params = createParams(userName, sessionId, channelId);
		
		callRGWSecure("Velbedex.isFollowedChannel", params, new OnGatewayResultListener() {
			
			@Override
			public void onGatewayResult(AmfObject response) {
				FollowedResult result;
				try {
					result = parseResponse(response);
				}
				catch(IsFollowedChannelCallException error) {
					dispatchError(error);
					return;
				}
				
				dispatchResult(result);
			}
			
			@Override
			public void onGatewayException(GatewayException e) {
				dispatchError(new IsFollowedChannelCallException(IsFollowedChannelCallErrorCode.HttpError, e));
			}
		});
	}
	
	/**
	 * Requires an instance with no listener and no executor. The listener it stores stays set, so
	 * a second call on the same instance throws from the first check.
	 */
	public final ListenableFuture<FollowedResult> fetchFuture(String userName, String sessionId, String channelId) {
		Preconditions.checkState(listener == null);
		Preconditions.checkState(executor == null);
		
		final SettableFuture<FollowedResult> future = SettableFuture.create();
		
		listener = new Listener() {
			
			@Override
			public void onResult(FollowedResult result) {
				future.set(result);
			}
			
			@Override
			public void onError(IsFollowedChannelCallException error) {
				future.setException(error);
			}
		};
		
		fetchAsync(userName, sessionId, channelId);
		
		return future;
	}
}
