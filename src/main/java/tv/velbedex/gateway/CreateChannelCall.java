/*
 * Creates a channel through the remote gateway method Velbedex.createChannel, in three forms that
 * share buildParams and checkResponse. createChannel blocks and throws. createChannelAsync reports
 * through the stored callback. createChannelFuture installs its own callback, which completes a
 * future. A gateway transport failure becomes HttpError, while checkResponse turns the reply's
 * error code or success flag into a CreateChannelCallException. The callback and executor fields
 * are set by a constructor or by createChannelFuture, and notifySuccess and notifyFailure read
 * them to decide where the callback runs.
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
 * Creates a new channel on behalf of the user.
 * 
 * The call is setup with a <code>channelTitle</code> as the name of the recently created Channel, <code>userName</code> and
 * <code>sessionId</code> as the the user credentials.
 * 
 * When using this call be wary of the possible rejections. There are an enumerated (applicable) list of the rejection
 * types in the CreateChannelCallErrorCode enum.
 * 
 * @see CreateChannelCallErrorCode
 */
public final class CreateChannelCall extends GatewayBase {
	private static final Logger logger = LoggerFactory.getLogger(CreateChannelCall.class);
	
	
	/**
	 * For an async request, a gateway exception or a rejected reply leads to onFailure; a reply
	 * that passes checkResponse leads to onSuccess.
	 */
	public interface CreateChannelCallback {
		void onSuccess();
		void onFailure(final CreateChannelCallException ex);
	}

	
	/**
	 * checkResponse maps the server codes E_INVALID_TITLE, E_ALREADY_EXISTS and E_LIMIT_REACHED
	 * onto the last three values; transport failures give HttpError.
	 */
	public enum CreateChannelCallErrorCode {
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
		
		/**
		 * The given channel title is invalid
		 */
		CreateChannelCallInvalidTitle,

		/**
		 * The channel already exists
		 */
		CreateChannelCallAlreadyExists,
		
		/**
		 * User cannot have more channels, limit is reached.
		 */
		CreateChannelCallLimitReached,
		;
	}
	
	
	public enum CreateChannelCallMessageToken {
	};

	
	/**
	 * Which constructor is used decides what else is attached: a wrapped gateway exception for
	 * HttpError, the reply's errorTokens for server rejections, or nothing for Unsuccessful.
	 */
	public static final class CreateChannelCallException extends GatewayCallException {		
		private final CreateChannelCallErrorCode errorCode;
		private final CreateChannelCallMessageToken messageToken;
		
		public CreateChannelCallException(final CreateChannelCallErrorCode errorCode) {
			this.errorCode = errorCode;
			this.messageToken = null;
		}
		
		public CreateChannelCallException(final CreateChannelCallErrorCode errorCode, final Exception ex) {
			super(ex);
			this.errorCode = errorCode;
			this.messageToken = null;
		}
		
		public CreateChannelCallException(final CreateChannelCallErrorCode errorCode, final AmfObject errorTokens, final CreateChannelCallMessageToken messageToken) {
			super(errorTokens);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}
		
		public CreateChannelCallErrorCode getErrorCode() {
			return errorCode;
		}
		
		@Override
		public String toString() {
			// Appends the code to the superclass text, so a limit rejection prints the base
			// description followed by ": CreateChannelCallLimitReached".
			return String.format("%s: %s", super.toString(), errorCode);
		}
	}

	
	/**
	 * Not final, so that createChannelFuture can install its own callback. createChannelAsync
	 * needs it set, because notifySuccess and notifyFailure call it without a null check.
	 */
	private CreateChannelCall.CreateChannelCallback callback;
	/**
	 * Null means callbacks run directly on whichever thread delivers the gateway result.
	 */
	private Executor executor;
	
	
	/**
	 * Leaves callback and executor null, which is the state createChannelFuture requires; the
	 * blocking createChannel also works on such an instance.
	 */
	public CreateChannelCall() {
		this(null, null);
	}
	
	
	public CreateChannelCall(final CreateChannelCall.CreateChannelCallback callback) {
		this(callback, null);
	}
	
	
	/**
	 * Creates a new Call object.
	 * 
	 * @param callback async callback called when the request has finished
	 * @param executor executor to use for invoking the callback methods
	 */
	public CreateChannelCall(final CreateChannelCall.CreateChannelCallback callback, final Executor executor) {
		this.callback = callback;
		this.executor = executor;
	}
	

	/**
	 * Each request carries the base class's default parameters plus the current fixed-up locale
	 * and the three caller values.
	 */
	private AmfObject buildParams(final String userName, final String sessionId, final String channelTitle) {
		final AmfObject params = createDefaultParams();
		params.chainString("locale", GWUtil.getFixedupLocale().toString());
		params.chainString("userName", userName);
		params.chainString("sessionId", sessionId);
		params.chainString("channelTitle", channelTitle);
		return params;
	}
	
	
	/**
	 * An error object takes precedence over the success flag: a reply with error.code
	 * E_LIMIT_REACHED throws CreateChannelCallLimitReached even if success is true. Without an
	 * error, success must be present, of AMF boolean type and true. A missing or non-boolean flag
	 * is logged and then, like false, throws Unsuccessful.
	 */
	private static void checkResponse(final AmfObject response) throws CreateChannelCallException {
		final AmfObject error = response.chainExtract("error");
		if(null != error) {
			final AmfObject errorTokens = response.chainExtract("errorTokens");
			final String code = error.chainExtractString("code");
			if(code.equals("E_INVALID_TITLE")) {
				throw new CreateChannelCallException(CreateChannelCallErrorCode.CreateChannelCallInvalidTitle, errorTokens, null);
			} else if (code.equals("E_ALREADY_EXISTS")) {
				throw new CreateChannelCallException(CreateChannelCallErrorCode.CreateChannelCallAlreadyExists, errorTokens, null);
			} else if (code.equals("E_LIMIT_REACHED")) {
				throw new CreateChannelCallException(CreateChannelCallErrorCode.CreateChannelCallLimitReached, errorTokens, null);
			} else {
				// Unrecognised codes end here as InvalidResponse, so a new server code needs its
				// own branch above and its own enum value.
				logger.warn("Unknown error code: {}", code);
				throw new CreateChannelCallException(CreateChannelCallErrorCode.InvalidResponse, errorTokens, null);
			}
		}

		final AmfObject isSuccessful = response.chainExtract("success");
		// Testing the type first keeps boolValue from being read off a value that is not a
		// boolean.
		final boolean found = (null != isSuccessful) && (isSuccessful.type == AmfValue.BOOL);
		if(!found || !isSuccessful.boolValue) {
			if(!found) {
				logger.error("GW response has no \"success\" field: {}", response);
			}

			throw new CreateChannelCallException(CreateChannelCallErrorCode.Unsuccessful);
		}
	}

	
	/**
	 * Blocks for the whole round trip and uses neither the callback nor the executor; on failure
	 * it throws either HttpError from the gateway or whatever checkResponse rejects.
	 */
	public void createChannel(final String userName, final String sessionId, final String channelTitle) throws CreateChannelCallException {
		final AmfObject params = buildParams(userName, sessionId, channelTitle);
		final AmfObject result;
		try {
			result = callRGWSecure("Velbedex.createChannel", params);
		} catch (final GatewayException ex) {
			throw new CreateChannelCallException(CreateChannelCallErrorCode.HttpError, ex);
		}
		
		checkResponse(result);
	}
	

	private void notifySuccess() {
		// With an executor, the callback is queued and this returns at once; without one, it runs
		// synchronously inside the gateway listener.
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

	
	private void notifyFailure(final CreateChannelCallException ex) {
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
	 * @param channelTitle channel title
	 */
	public void createChannelAsync(final String userName, final String sessionId, final String channelTitle) {
		final AmfObject params = buildParams(userName, sessionId, channelTitle);
		// Returns once the request is handed to the gateway; the listener reports the outcome
		// later.
		callRGWSecure("Velbedex.createChannel", params, new OnGatewayResultListener() {
			@Override
			public void onGatewayResult(final AmfObject result) {
				try {
					checkResponse(result);
				} catch (final CreateChannelCallException ex) {
					notifyFailure(ex);
					// Returning here ensures that a rejected reply never also reaches
					// notifySuccess.
					return;
				}
				
				notifySuccess();
			}
			
			@Override
			public void onGatewayException(final GatewayException ex) {
				notifyFailure(new CreateChannelCallException(CreateChannelCallErrorCode.HttpError, ex));
			}
		});
	}
	
	
	public ListenableFuture<Void> createChannelFuture(final String userName, final String sessionId, final String channelTitle) {
		// Both checks require an instance built with the no-argument constructor. Because the
		// callback is stored below, a second call on the same instance fails the first check, so
		// each future needs a new instance.
		Preconditions.checkState(null == callback);
		Preconditions.checkState(null == executor);
		
		final SettableFuture<Void> future = SettableFuture.create();
		// With a null executor, the future completes on the thread that runs the gateway listener.
		callback = new CreateChannelCallback() {
			@Override
			public void onSuccess() {
				future.set(null);
			}

			@Override
			public void onFailure(final CreateChannelCallException ex) {
				future.setException(ex);
			}
		};

		createChannelAsync(userName, sessionId, channelTitle);
		
		return future;
	}
}
