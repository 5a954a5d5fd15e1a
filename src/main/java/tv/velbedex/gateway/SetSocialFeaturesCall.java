/*
 * Sends the Channel.setSocialFeatures gateway request and turns the reply into a
 * SetSocialFeaturesResult or a SetSocialFeaturesCallException. buildParams feeds both entry
 * points: call blocks on callRGWSecure and parses inline, while callAsync hands the base class a
 * callback that parses and then reports through the listener field. callFuture installs its own
 * listener and then delegates to callAsync. parseResponse is the one shared decoder, so the
 * blocking and callback paths classify failures the same way. The listener and executor fields are
 * the only state; they are set by a constructor, or the listener once by callFuture.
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

public final class SetSocialFeaturesCall
	extends GatewayBase
{
	private static final Logger LOG =
		LoggerFactory.getLogger(SetSocialFeaturesCall.class);

	/**
	 * Filled only by parseResponse on success: socialStream is read from a required reply field,
	 * while chat stays null when the reply's chat block is absent or incomplete.
	 */
	public static final class SetSocialFeaturesResult {
		public String socialStream;
		
		public IRCChatSettings chat;

		@Override
		public final String toString() {
			return MoreObjects.toStringHelper(this)
				.add("socialStream", socialStream)
				.add("chat", chat)
			.toString();
		}
	}

	/**
	 * HttpError wraps a GatewayException from the transport, Unsuccessful means the success flag
	 * was not a true boolean, and InvalidResponse covers a reply with an error object or a payload
	 * that could not be read.
	 */
	public static enum SetSocialFeaturesCallErrorCode {
		InvalidRequest,

		HttpError,
		Unsuccessful,
		InvalidResponse,
	}

	public static enum SetSocialFeaturesCallMessageToken {
	}

	/**
	 * Pairs an error code with its cause: the two-argument constructor wraps a transport or
	 * parsing exception, and the three-argument one wraps the reply's errorTokens object as
	 * parseResponse passes it. toString appends the code, for example the base text followed by ":
	 * HttpError".
	 */
	public static final class SetSocialFeaturesCallException
		extends GatewayCallException
	{
		private final SetSocialFeaturesCallErrorCode errorCode;
		private final SetSocialFeaturesCallMessageToken messageToken;

		public SetSocialFeaturesCallException(SetSocialFeaturesCallErrorCode errorCode) {
			super();
			this.errorCode = errorCode;
			this.messageToken = null;
		}

		public SetSocialFeaturesCallException(SetSocialFeaturesCallErrorCode errorCode, Exception e) {
			super(e);
			this.errorCode = errorCode;
			this.messageToken = null;
		}

		public SetSocialFeaturesCallException(SetSocialFeaturesCallErrorCode errorCode, AmfObject mixed, SetSocialFeaturesCallMessageToken messageToken) {
			super(mixed);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}

		public final SetSocialFeaturesCallErrorCode getErrorCode() {
			return errorCode;
		}

		@Override
		public final String toString() {
			return String.format("%s: %s", super.toString(), errorCode);
		}
	}

	/**
	 * Each gateway callback leads to one of these two methods, run on the executor if one was
	 * given, otherwise on the thread that delivers the gateway callback.
	 */
	public static interface SetSocialFeaturesListener {
		void onSuccess(SetSocialFeaturesResult result);

		void onFailure(SetSocialFeaturesCallException e);
	}

	private SetSocialFeaturesListener listener;
	/**
	 * Null means listener methods run directly inside the gateway callback; callFuture requires it
	 * to be null.
	 */
	private Executor executor;

	public SetSocialFeaturesCall() {
		this(null, null);
	}

	public SetSocialFeaturesCall(SetSocialFeaturesListener listener) {
		this(listener, null);
	}

	public SetSocialFeaturesCall(SetSocialFeaturesListener listener, Executor executor) {
		this.listener = listener;
		this.executor = executor;
	}

	/**
	 * Starts from the base class defaults and adds the locale from GWUtil plus the four caller
	 * values under their request keys; the request key is lowercase socialstream, while the reply
	 * is read as socialStream.
	 */
	private AmfObject buildParams(String sessionId, String channelId, String chat, String socialstream) {
		AmfObject o = createDefaultParams();
		o.chainString("locale", GWUtil.getFixedupLocale().toString());
		o.chainString("sessionId", sessionId);
		o.chainString("channelId", channelId);
		o.chainString("chat", chat);
		o.chainString("socialstream", socialstream);
		return o;
	}

	private static SetSocialFeaturesResult parseResponse(AmfObject r) throws SetSocialFeaturesCallException {
		AmfObject tmp;

		// An error object in the reply takes priority over any success flag. Its code is only
		// logged, and the errorTokens object, which may be null, is attached to an InvalidResponse
		// exception.
		if ((tmp = r.chainExtract("error")) != null) {
			AmfObject c = r.chainExtract("errorTokens");
			final String ecode = tmp.chainExtractString("code");
			LOG.warn("Unknown error code: {}", ecode);

			throw new SetSocialFeaturesCallException(SetSocialFeaturesCallErrorCode.InvalidResponse, c, null);
		}

		boolean hasSuccess;
		// hasSuccess is true only when a success field exists and is an AMF boolean, and success
		// also needs it to be true. For success=false, hasSuccess=true and success=false, so
		// nothing is logged and Unsuccessful is thrown; for a missing or non-boolean field both
		// are false and the error log below fires first.
		boolean success = (hasSuccess = (tmp = r.chainExtract("success")) != null && tmp.type == AmfValue.BOOL) && tmp.boolValue;
		if (success) {
			try {
				final SetSocialFeaturesResult result = new SetSocialFeaturesResult();

				// A missing socialStream, or a failing conversion, throws into the outer catch,
				// which dumps the whole reply and reports InvalidResponse.
				result.socialStream = r.chainExtract("socialStream").stringValue();
				IRCChatSettings chat = null; 
				// Chat is optional: any exception while reading chat, room or ircserver discards
				// the partly filled settings and leaves chat null without failing the call.
				try {
					AmfObject c = r.chainExtract("chat");
					chat = new IRCChatSettings();
					chat.roomName = c.chainExtract("room").stringValue();
					chat.server = c.chainExtract("ircserver").stringValue();
				} catch (Exception e) {
					// chat settings are optional
					chat = null;
				}
				result.chat = chat;
				return result;
			}
			catch (Exception e) {
				AmfObject.chainDump(LOG, r);

				throw new SetSocialFeaturesCallException(SetSocialFeaturesCallErrorCode.InvalidResponse, e);
			}
		}

		if (!hasSuccess)
			LOG.error("GW response has no \"success\" field: {}", r);

		throw new SetSocialFeaturesCallException(SetSocialFeaturesCallErrorCode.Unsuccessful);
	}

	/**
	 * Blocks on the gateway. Only a GatewayException from the transport becomes HttpError;
	 * decoding failures propagate from parseResponse with their own codes.
	 */
	public final SetSocialFeaturesResult call(final String sessionId, final String channelId, final String chat, final String socialstream) throws SetSocialFeaturesCallException {
		final AmfObject params = buildParams(sessionId, channelId, chat, socialstream);

		final AmfObject response;
		try {
			response = callRGWSecure("Channel.setSocialFeatures", params);
		} catch (GatewayException e) {
			throw new SetSocialFeaturesCallException(SetSocialFeaturesCallErrorCode.HttpError, e);
		}

		return parseResponse(response);
	}

	/**
	 * Calls the listener inline when no executor was given, otherwise posts it so listener code
	 * runs on the executor's thread.
	 */
	private void notifySuccess(final SetSocialFeaturesResult result) {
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

	private void notifyFailure(final SetSocialFeaturesCallException e) {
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
	 * Returns as soon as the request is handed to callRGWSecure; the outcome reaches whatever
	 * listener the constructor or callFuture stored in the field.
	 */
	public final void callAsync(String sessionId, String channelId, String chat, String socialstream) {
		final AmfObject params = buildParams(sessionId, channelId, chat, socialstream);

		callRGWSecure("Channel.setSocialFeatures", params, new OnGatewayResultListener() {
			@Override
			public void onGatewayResult(AmfObject response) {
				final SetSocialFeaturesResult result;
				try {
					result = parseResponse(response);
				} catch (SetSocialFeaturesCallException e) {
					notifyFailure(e);
					return;
				}

				notifySuccess(result);
			}

			@Override
			public void onGatewayException(GatewayException e) {
				notifyFailure(new SetSocialFeaturesCallException(SetSocialFeaturesCallErrorCode.HttpError, e));
			}
		});
	}

	public final ListenableFuture<SetSocialFeaturesResult> callFuture(String sessionId, String channelId, String chat, String socialstream) {
		// Usable only on an instance built without a listener or executor, and only once, because
		// the listener assigned below makes a second call fail this check.
		Preconditions.checkState(listener == null);
		Preconditions.checkState(executor == null);

		final SettableFuture<SetSocialFeaturesResult> future = SettableFuture.create();

		// Assigned before callAsync so the callback finds it; with no executor, the future is
		// completed on the gateway callback thread.
		listener = new SetSocialFeaturesListener() {
			@Override
			public void onSuccess(SetSocialFeaturesResult result) {
				future.set(result);
			}

			@Override
			public void onFailure(SetSocialFeaturesCallException e) {
				future.setException(e);
			}
		};

		callAsync(sessionId, channelId, chat, socialstream);

		return future;
	}
}
