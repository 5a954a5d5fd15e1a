/*
 * Wraps the gateway method Broadcaster.inviteByEmail: it sends a session id, a list of email
 * addresses, a message and an invitation URL through the base class's secure gateway call and
 * returns an InviteResult. send blocks and throws. sendAsync reports to the stored listener,
 * inline or through the stored executor. sendFuture supplies its own listener and turns sendAsync
 * into a future. All failures arrive as InviteByEmailCallException with one error code.
 */
package tv.velbedex.gateway;

import java.util.List;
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
 * Broadcaster.inviteByEmail
 */
public final class InviteByEmailCall extends GatewayBase {
	private static final Logger LOG = LoggerFactory.getLogger(InviteByEmailCall.class);
	
	/**
	 * HttpError marks a failed gateway call. Unsuccessful marks a false or missing success field.
	 * InvalidResponse marks an error object or a result that cannot be read.
	 */
	public enum InviteByEmailCallErrorCode {
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse,
	}
	
	/**
	 * Has no constants, so any stored message token is null.
	 */
	public enum InviteByEmailCallMessageToken {
		;
	}
	
	/**
	 * Adds an error code to the base exception's cause or error tokens.
	 */
	public final static class InviteByEmailCallException extends GatewayCallException {
		private final InviteByEmailCallErrorCode errorCode;
		private final InviteByEmailCallMessageToken messageToken;
		
		
		public InviteByEmailCallException(InviteByEmailCallErrorCode errorCode) {
			super();
			this.errorCode = errorCode;
			this.messageToken = null;
		}
		
		public InviteByEmailCallException(InviteByEmailCallErrorCode errorCode, Exception cause) {
			super(cause);
			this.errorCode = errorCode;
			this.messageToken = null;
		}
		
		/**
		 * Chosen by parseResponse when the reply holds an error object.
		 */
		public InviteByEmailCallException(InviteByEmailCallErrorCode errorCode, AmfObject errorTokens, InviteByEmailCallMessageToken messageToken) {
			super(errorTokens);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}
		
		
		public final InviteByEmailCallErrorCode getErrorCode() {
			return errorCode;
		}
		
		@Override
		public final String toString() {
			return String.format("%s: %s", super.toString(), errorCode);
		}
	}
	
	/**
	 * Filled only by parseResponse from a reply that passed the success check.
	 */
	public static final class InviteResult {
		/**
		 * Broadcaster.inviteByEmail result
		 */
		public boolean emailsSent;
		
		
		@Override
		public final String toString() {
			return MoreObjects.toStringHelper(this)
					.add("emailsSent", emailsSent)
					.toString();
		}
	}
	
	
	public interface Listener {
		void onResult(InviteResult result);
		void onError(InviteByEmailCallException error);
	}
	
	
	/**
	 * sendAsync needs this set; sendFuture sets it when it starts out null.
	 */
	private Listener listener;
	
	/**
	 * Null means callbacks run inline on the thread delivering the reply; otherwise they are
	 * posted here.
	 */
	private Executor executor;
	
	
	public InviteByEmailCall() {
		this(null, null);
	}
	
	public InviteByEmailCall(Listener listener) {
		this(listener, null);
	}
	
	/**
	 * @param listener This object's result or error will be called through listener's
	 * appropriate callback method, or
	 * @param executor via this executor.
	 */
	public InviteByEmailCall(Listener listener, Executor executor) {
		this.listener = listener;
		this.executor = executor;
	}

	/**
	 * The addresses go as a string array, while locale, session id, message and URL go as single
	 * strings added to the base class's defaults.
	 */
	private AmfObject createParams(String sessionId, List<String> emails,
			String message, String invitationUrl) {
		AmfObject params;
		
		params = createDefaultParams();
		
		params.chainString("locale", GWUtil.getFixedupLocale().toString());
		params.chainString("sessionId", sessionId);
		params.chainStringArray("emails", emails);
		params.chainString("message", message);
		params.chainString("invitationUrl", invitationUrl);
		
		return params;
	}
	
	/**
	 * An error object is checked first and always ends in InvalidResponse with the reply's
	 * errorTokens, whatever its code. After that, success must be a true boolean before a result
	 * is built.
	 */
	private static InviteResult parseResponse(AmfObject response) throws InviteByEmailCallException {
		AmfObject error, success;
		
		error = response.chainExtract("error");
		if(error != null) {
			AmfObject errorTokens = response.chainExtract("errorTokens");
			String code = error.chainExtractString("code");
			LOG.warn("Unknown error code: {}", code);
			throw new InviteByEmailCallException(InviteByEmailCallErrorCode.InvalidResponse, errorTokens, null);
		}
		
		success = response.chainExtract("success");
		// Here a missing or non-boolean success field is reported as Unsuccessful, the same code
		// as an explicit false.
		if(success == null || success.type != AmfValue.BOOL) {
			LOG.error("GW response has no \"success\" field: {}", response);
			throw new InviteByEmailCallException(InviteByEmailCallErrorCode.Unsuccessful);
		}
		if(!success.boolValue) {
			throw new InviteByEmailCallException(InviteByEmailCallErrorCode.Unsuccessful);
		}
		
		try {
			InviteResult inviteResult = new InviteResult();
			
			// emailsSent is read from the success field itself, which the check above has already
			// found true.
			boolean emailsSent = response.chainExtract("success").boolValue();
			
			inviteResult.emailsSent = emailsSent;
			return inviteResult;
			
		}
		catch(Exception e) {
			AmfObject.chainDump(LOG, response);
			throw new InviteByEmailCallException(InviteByEmailCallErrorCode.InvalidResponse, e);
		}
	}

	/**
	 * Synchronous path: a GatewayException becomes HttpError, and everything else comes from
	 * parseResponse.
	 */
	public final InviteResult send(String sessionId, List<String> emails,
			String message, String invitationUrl) throws InviteByEmailCallException {
		AmfObject params, response;
		
		params = createParams(sessionId, emails, message, invitationUrl);
		
		try {
			response = callRGWSecure("Broadcaster.inviteByEmail", params);
		}
		catch(GatewayException e) {
			throw new InviteByEmailCallException(InviteByEmailCallErrorCode.HttpError, e);
		}
		
		return parseResponse(response);
	}
	
	/**
	 * Runs the listener inline when no executor is set, else posts it, matching dispatchError.
	 */
	private void dispatchResult(final InviteResult result) {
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
	
	private void dispatchError(final InviteByEmailCallException error) {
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
	 * Returns immediately. When the reply arrives, a parse failure goes to dispatchError and
	 * returns, and only a clean parse reaches dispatchResult.
	 */
	public final void sendAsync(String sessionId, List<String> emails,
			String message, String invitationUrl) {
		AmfObject params;
		
		params = createParams(sessionId, emails, message, invitationUrl);
		
		callRGWSecure("Broadcaster.inviteByEmail", params, new OnGatewayResultListener() {
			
			@Override
			public void onGatewayResult(AmfObject response) {
				InviteResult result;
				try {
					result = parseResponse(response);
				}
				catch(InviteByEmailCallException error) {
					dispatchError(error);
					return;
				}
				
				dispatchResult(result);
			}
			
			@Override
			public void onGatewayException(GatewayException e) {
				dispatchError(new InviteByEmailCallException(InviteByEmailCallErrorCode.HttpError, e));
			}
		});
	}
	
	/**
	 * Throws unless the instance was built with neither listener nor executor. The listener it
	 * installs stays in place, so calling it again on the same instance fails.
	 */
	public final ListenableFuture<InviteResult> sendFuture(String sessionId, List<String> emails,
			String message, String invitationUrl) {
		Preconditions.checkState(listener == null);
		Preconditions.checkState(executor == null);
		
		final SettableFuture<InviteResult> future = SettableFuture.create();
		
		listener = new Listener() {
			
			@Override
			public void onResult(InviteResult result) {
				future.set(result);
			}
			
			@Override
			public void onError(InviteByEmailCallException error) {
				future.setException(error);
			}
		};
		
		sendAsync(sessionId, emails, message, invitationUrl);
		
		return future;
	}
}
