/*
 * Asks the gateway's "Viewer.getStream" method for a channel's stream settings and turns the AMF
 * reply into a GetStreamCallResult. The request is built the same way for every entry point:
 * default params plus the fixed-up locale, channelCode and autoplay. call blocks and either
 * returns the parsed result or throws. callAsync delivers the outcome to the stored listener,
 * running it through the executor when one is set. callAsyncF installs its own listener that
 * completes a future, so it needs an instance built without a listener or executor.
 */
package tv.velbedex.gateway;

import com.google.common.base.MoreObjects;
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
import tv.velbedex.velbedex.gateway.SocialChatSettings;

public final class GetStreamCall extends GatewayBase {

	/**
	 * Within this class, HttpError wraps a transport GatewayException, Unsuccessful means
	 * "success" was missing, not boolean or false, and InvalidResponse covers a gateway "error"
	 * object or a failed parse.
	 */
	public enum GetStreamCallErrorCode {
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse
	}

	/**
	 * Has no constants, so any message token carried by GetStreamCallException can only be null.
	 */
	public enum GetStreamCallMessageToken {
		
	}

	/**
	 * chat and socialStreamSettings are null when their sub-objects could not be read. tinyUrl
	 * comes from the response key "shortenedUrl", not "tinyUrl".
	 */
	public static final class GetStreamCallResult {
		public IRCChatSettings chat;
		public Boolean chatEnabled;
		public Boolean socialStreamEnabled;
		public SocialChatSettings socialStreamSettings;
		public String tinyUrl;

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("chatEnabled", chatEnabled)
					.add("socialStreamEnabled", socialStreamEnabled)
					.add("tinyUrl", tinyUrl)
					.add("chat", chat)
					.add("socialStreamSettings", socialStreamSettings)
					.toString();
		}
	}

	public interface GetStreamCallResultListener {
		public void onGetStreamCallResult(GetStreamCallResult response);
		public void onGetStreamCallException(GetStreamCallException exception);
	}

	/**
	 * Carries the call-specific error code next to the cause or AMF error tokens held by the base
	 * class, and toString appends that code.
	 */
	public static final class GetStreamCallException extends GatewayCallException {
		private final GetStreamCallErrorCode errorCode;
		private final GetStreamCallMessageToken messageToken;

		public GetStreamCallException(GetStreamCallErrorCode errorCode) { this.errorCode = errorCode; this.messageToken = null; }
		public GetStreamCallException(GetStreamCallErrorCode errorCode, Exception cause) { super(cause); this.errorCode = errorCode; this.messageToken = null; }
		public GetStreamCallException(GetStreamCallErrorCode errorCode, AmfObject amfErrors, GetStreamCallMessageToken messageToken) { super(amfErrors); this.errorCode = errorCode; this.messageToken = messageToken; }

		public GetStreamCallErrorCode getErrorCode() { return errorCode; }

		@Override
		public String toString() {
			return String.format("%s: %s", super.toString(), errorCode);
		}
	}

	private static final Logger logger = LoggerFactory.getLogger(GetStreamCall.class);

	/**
	 * Both stay null after the no-argument constructor; callAsyncF later replaces listener. With
	 * executor null, callbacks run on whichever thread delivers the gateway result.
	 */
	private GetStreamCallResultListener listener;
	private Executor executor;

	public GetStreamCall() {
		this(null, null);
	}

	public GetStreamCall(GetStreamCallResultListener listener) {
		this(listener, null);
	}

	public GetStreamCall(GetStreamCallResultListener listener, Executor executor) {
		this.listener = listener;
		this.executor = executor;
	}

	private AmfObject createParams(String channelCode, boolean autoplay) {
		AmfObject params = createDefaultParams();

		params.chainString("locale", GWUtil.getFixedupLocale().toString());

		params.chainString("channelCode", channelCode);
		params.chainBool("autoplay", autoplay);

		return params;
	}

	/**
	 * Checks run in a fixed order: gateway error object first, then the success flag, then field
	 * extraction. A reply holding both "error" and success:true therefore still throws
	 * InvalidResponse.
	 */
	private static GetStreamCallResult parseResponse(AmfObject response) throws GetStreamCallException {
		{
			AmfObject errorObj = response.chainExtract("error");
			if (errorObj != null) {
				// The sibling "errorTokens" entry, not the error object itself, becomes the
				// exception's AMF payload.
				AmfObject amfErrors = response.chainExtract("errorTokens");

				GetStreamCallMessageToken gwErrorMessageToken;

				String gwErrorCode = errorObj.chainExtractString("code");

				// error codes are not mapped to message tokens
				gwErrorMessageToken = null;
				logger.warn("Unknown error code: {}", gwErrorCode);

				throw new GetStreamCallException(GetStreamCallErrorCode.InvalidResponse, amfErrors, gwErrorMessageToken);
			}
		}
		{
			// Starts false so that a missing or non-boolean flag counts as failure. For example,
			// success:"true" sent as a string fails the BOOL type test and throws Unsuccessful.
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
				throw new GetStreamCallException(GetStreamCallErrorCode.Unsuccessful);
			}
		}
		try {
			GetStreamCallResult result = new GetStreamCallResult();

			final Boolean chatEnabled;
			final Boolean socialStreamEnabled;
			final String tinyUrl;
			final IRCChatSettings chat;
			final SocialChatSettings socialStreamSettings;

			{
				chatEnabled = response.chainExtractBoolean("chatEnabled");
				socialStreamEnabled = response.chainExtractBoolean("socialStreamEnabled");
				tinyUrl = response.chainExtractString("shortenedUrl");
				// Any exception while reading "chat", "roomName" or "server" is swallowed, leaving
				// chat null instead of failing the whole parse.
				IRCChatSettings o = null;
				try {
					AmfObject chatChain = response.chainExtract("chat");
					IRCChatSettings chatReplacement = new IRCChatSettings();
					chatReplacement.roomName = chatChain.chainExtract("roomName").stringValue();
					chatReplacement.server = chatChain.chainExtract("server").stringValue();
					o = chatReplacement;
				}
				catch (Exception ignore) {
				}
				chat = o;

			}
			{
				// Same fallback for the social settings: if prefix or suffix cannot be read, the
				// field is null and the parse goes on.
				SocialChatSettings o = null;
				try {
					AmfObject socialStreamSettingsChain = response.chainExtract("socialStreamSettings");
					SocialChatSettings socialStreamSettingsReplacement = new SocialChatSettings();
					socialStreamSettingsReplacement.suffix = socialStreamSettingsChain.chainExtractString("suffix");
					socialStreamSettingsReplacement.prefix = socialStreamSettingsChain.chainExtractString("prefix");
					o = socialStreamSettingsReplacement;
				}
				catch (Exception ignore) {
				}
				socialStreamSettings = o;
			}
			result.chatEnabled = chatEnabled;
			result.socialStreamEnabled = socialStreamEnabled;
			result.tinyUrl = tinyUrl;
			result.chat = chat;
			result.socialStreamSettings = socialStreamSettings;
			return result;
		} catch (Exception e) {
			logger.debug("Invalid response:");
			AmfObject.chainDump(logger, response);
			throw new GetStreamCallException(GetStreamCallErrorCode.InvalidResponse, e);
		}
	}

	/**
	 * Synchronous path. Transport failures become HttpError. Gateway-reported problems surface
	 * from parseResponse as Unsuccessful or InvalidResponse.
	 */
	public GetStreamCallResult call(String channelCode, boolean autoplay) throws GetStreamCallException {
		AmfObject params = createParams(channelCode, autoplay);

		AmfObject response;
		try {
			response = callRGWSecure("Viewer.getStream", params);
		} catch (GatewayException e) {
			throw new GetStreamCallException(GetStreamCallErrorCode.HttpError, e);
		}

		return parseResponse(response);
	}

	/**
	 * Runs the listener inline when no executor was given. Otherwise it posts the call, so the
	 * listener may run after this method returns.
	 */
	private void resultCallback(final GetStreamCallResult result) {
		if (executor == null) {
			listener.onGetStreamCallResult(result);
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onGetStreamCallResult(result);
				}
			});
		}
	}

	private void exceptionCallback(final GetStreamCallException e) {
		if (executor == null) {
			listener.onGetStreamCallException(e);
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					listener.onGetStreamCallException(e);
				}
			});
		}
	}

	/**
	 * Returns at once. parseResponse runs inside the gateway callback, and the early return after
	 * exceptionCallback keeps a failed parse from also reaching resultCallback.
	 */
	public void callAsync(String channelCode, boolean autoplay) {
		AmfObject params = createParams(channelCode, autoplay);

		callRGWSecure("Viewer.getStream", params, new OnGatewayResultListener() {
			@Override
			public void onGatewayResult(AmfObject response) {
				GetStreamCallResult result;
				try {
					result = parseResponse(response);
				} catch (GetStreamCallException e) {
					exceptionCallback(e);
					return;
				}
				resultCallback(result);
			}

			@Override
			public void onGatewayException(GatewayException exception) {
				exceptionCallback(new GetStreamCallException(GetStreamCallErrorCode.HttpError, exception));
			}
		});
	}

	/**
	 * Both checkState calls throw IllegalStateException if a listener or executor was passed to
	 * the constructor. Because the first call here sets listener, a second callAsyncF on the same
	 * instance also throws. With executor null, the future completes on the gateway callback
	 * thread.
	 */
	public ListenableFuture<GetStreamCallResult> callAsyncF(String channelCode, boolean autoplay) {
		Preconditions.checkState(listener == null);
		Preconditions.checkState(executor == null);

		final SettableFuture<GetStreamCallResult> future = SettableFuture.create();

		this.listener = new GetStreamCallResultListener() {
			@Override
			public void onGetStreamCallResult(GetStreamCallResult response) {
				future.set(response);
			}

			@Override
			public void onGetStreamCallException(GetStreamCallException e) {
				future.setException(e);
			}
		};

		callAsync(channelCode, autoplay);

		return future;
	}

}
