/*
 * Asks the remote gateway for the channels tied to a session id and builds a list of UserChannel
 * records from the AMF reply. The request comes from buildParams, and parseResponse turns the
 * reply into a ChannelsResult or a typed exception for the blocking, callback and future entry
 * points. Asynchronous outcomes go through deliverResult and deliverException, which read the
 * shared callback and executor fields. The future entry point stores its own callback, so it needs
 * an instance built with neither a callback nor an executor.
 */
package tv.velbedex.gateway;

import java.util.ArrayList;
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
import tv.velbedex.velbedex.gateway.SocialChatSettings;

public final class GetChannelsBySessionIdCall extends GatewayBase {
	private static final Logger LOG = LoggerFactory.getLogger(GetChannelsBySessionIdCall.class);

	public static interface Callback {
		void onResult(ChannelsResult result);
		void onFailure(GetChannelsBySessionIdCallException error);
	}

	/**
	 * Read without a null check when an outcome is delivered, so the callback entry point needs it
	 * set beforehand.
	 */
	private Callback callback;
	/**
	 * When null, the callback runs on the thread that reports the gateway outcome; otherwise the
	 * callback is handed to this executor.
	 */
	private Executor executor;

	public GetChannelsBySessionIdCall() {
		this(null, null);
	}

	public GetChannelsBySessionIdCall(Callback callback) {
		this(callback, null);
	}

	public GetChannelsBySessionIdCall(Callback callback, Executor executor) {
		this.callback = callback;
		this.executor = executor;
	}

	/**
	 * Starts from createDefaultParams and adds the locale and the session id as strings.
	 */
	private AmfObject buildParams(String sessionId) {
		AmfObject params = createDefaultParams();
		params.chainString("locale", GWUtil.getFixedupLocale().toString());

		params.chainString("sessionId", sessionId);
		return params;
	}

	private static ChannelsResult parseResponse(AmfObject response) throws GetChannelsBySessionIdCallException {
		{
			// Checked before "success", so any reply with an "error" object fails, whatever
			// "success" holds.
			AmfObject error = response.chainExtract("error");
			if (error != null) {
				AmfObject errorTokens = response.chainExtract("errorTokens");
				String errorCodeName = error.chainExtractString("code");
				LOG.warn("Unknown error code: {}", errorCodeName);
				// The token stays null because the token enum has no constants. The error code
				// read above is only logged, and the exception is always InvalidResponse.
				GetChannelsBySessionIdCallMessageToken token = null;
				throw new GetChannelsBySessionIdCallException(GetChannelsBySessionIdCallErrorCode.InvalidResponse, errorTokens, token);
			}
		}

		{
			AmfObject responseSuccess = response.chainExtract("success");
			// A result is built only when "success" exists, has type BOOL and its boolValue is true.
			// Any other type, or false, ends in Unsuccessful.
			boolean success = responseSuccess != null && responseSuccess.type == AmfValue.BOOL;

			// The outer try covers the whole channel loop. If any channel throws outside the
			// socialChatSettings block, the entire list is dropped. For example, with three
			// channels where the second lacks a readable "url", the call ends in InvalidResponse
			// and no channels are returned.
			if (success && responseSuccess.boolValue) try {
				ChannelsResult result = new ChannelsResult();
				List<UserChannel> channels = new ArrayList<>();
				AmfObject channelsAmf = response.chainExtract("channels");
				// Walks the "channels" entries by index up to chainValue.size(), adding one
				// UserChannel per entry in the reply's order.
				for (int i = 0, n = channelsAmf.chainValue.size(); i < n; i++) {
					AmfObject channelAmf = channelsAmf.chainExtract(i);
					UserChannel channel = new UserChannel();
					// channelId is filled from the reply's "channelCode" field, not from a field
					// named channelId.
					channel.channelId = channelAmf.chainExtract("channelCode").stringValue();
					channel.title = channelAmf.chainExtract("title").stringValue();
					// Some fields are read through chainExtractString, and the others through
					// chainExtract(...).stringValue() or boolValue().
					channel.channelDescription = channelAmf.chainExtractString("description");
					channel.picture = channelAmf.chainExtractString("picture");
					channel.thumbnail = channelAmf.chainExtractString("thumbnail");
					channel.ircRoomName = channelAmf.chainExtractString("room");
					channel.ircServer = channelAmf.chainExtractString("ircserver");
					channel.rtmpUrl = channelAmf.chainExtract("rtmpUrl").stringValue();
					channel.tinyUrl = channelAmf.chainExtract("tinyUrl").stringValue();
					channel.url = channelAmf.chainExtract("url").stringValue();
					channel.isVerizon = channelAmf.chainExtract("isVerizon").boolValue();

					try {
						AmfObject socialChatSettingsAmf = channelAmf.chainExtract("socialChatSettings");
						SocialChatSettings socialChatSettings = new SocialChatSettings();
						socialChatSettings.prefix = socialChatSettingsAmf.chainExtractString("prefix");
						socialChatSettings.suffix = socialChatSettingsAmf.chainExtractString("suffix");
						// Assigned only after both prefix and suffix were read, so a failure
						// leaves channel.socialChatSettings unset rather than half filled.
						channel.socialChatSettings = socialChatSettings;
					} catch (Exception e) {
						// a channel without usable social chat settings is kept as is
					}

					channels.add(channel);
				}
				result.channels = channels;


				return result;
			} catch (Exception e) {
				// Dumps the whole reply before wrapping the cause as InvalidResponse, so the log
				// shows the data that failed to parse.
				AmfObject.chainDump(LOG, response);
				throw new GetChannelsBySessionIdCallException(GetChannelsBySessionIdCallErrorCode.InvalidResponse, e);
			}

			// A present BOOL false is not logged here; it leads straight to Unsuccessful, as does
			// a missing or non-BOOL "success".
			if (!success) {
				LOG.error("GW response has no \"success\" field: {}", response);
			}
		}
		throw new GetChannelsBySessionIdCallException(GetChannelsBySessionIdCallErrorCode.Unsuccessful);
	}

	/**
	 * Blocking entry point that returns only after the gateway call does. A GatewayException
	 * becomes HttpError, and parse failures keep their own codes.
	 */
	public final ChannelsResult fetchChannels(String sessionId) throws GetChannelsBySessionIdCallException {
		AmfObject params = buildParams(sessionId);
		AmfObject response;
		try {
			response = callRGWSecure("Broadcaster.getChannelsBySessionId", params);
		} catch (GatewayException e) {
			throw new GetChannelsBySessionIdCallException(GetChannelsBySessionIdCallErrorCode.HttpError, e);
		}
		return parseResponse(response);
	}

	/**
	 * Calls onResult directly without an executor; otherwise the final result is captured in a
	 * Runnable run by the executor.
	 */
	private void deliverResult(final ChannelsResult result) {
		if (executor == null) {
			callback.onResult(result);
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					callback.onResult(result);
				}
			});
		}
	}

	/**
	 * Mirrors deliverResult for failures, using the same thread choice.
	 */
	private void deliverException(final GetChannelsBySessionIdCallException error) {
		if (executor == null) {
			callback.onFailure(error);
		} else {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					callback.onFailure(error);
				}
			});
		}
	}

	/**
	 * Returns before the reply arrives. The listener routes a parsed result to onResult, and a
	 * parse or transport failure to onFailure.
	 */
	public final void fetchChannelsAsync(String sessionId) {
		AmfObject params = buildParams(sessionId);
		callRGWSecure("Broadcaster.getChannelsBySessionId", params, new OnGatewayResultListener() {
			@Override
			public void onGatewayResult(AmfObject response) {
				ChannelsResult result;
				try {
					result = parseResponse(response);
				} catch (GetChannelsBySessionIdCallException e) {
					deliverException(e);
					return;
				}
				deliverResult(result);
			}

			@Override
			public void onGatewayException(GatewayException e) {
				deliverException(new GetChannelsBySessionIdCallException(GetChannelsBySessionIdCallErrorCode.HttpError, e));
			}
		});
	}

	public final ListenableFuture<ChannelsResult> fetchChannelsFuture(String sessionId) {
		// These checks pass only on an instance made with the no-argument constructor. The
		// callback set below makes a later call on the same instance fail, so each future needs
		// its own instance.
		Preconditions.checkState(callback == null);
		Preconditions.checkState(executor == null);
		final SettableFuture<ChannelsResult> future = SettableFuture.create();
		callback = new Callback() {
			@Override
			public void onResult(ChannelsResult result) {
				future.set(result);
			}

			@Override
			public void onFailure(GetChannelsBySessionIdCallException error) {
				future.setException(error);
			}
		};
		// The callback is set before the request starts. With no executor, the future completes on
		// whichever thread reports the gateway outcome.
		fetchChannelsAsync(sessionId);
		return future;
	}

	public static final class ChannelsResult {
		public List<UserChannel> channels;

		@Override
		public final String toString() {
			return MoreObjects.toStringHelper(this)
					.add("channels", channels)
					.toString();
		}

	}

	public static enum GetChannelsBySessionIdCallErrorCode {
		InvalidRequest, HttpError, Unsuccessful, InvalidResponse
	}

	public static enum GetChannelsBySessionIdCallMessageToken {
		;

	}

	/**
	 * Holds the error code. The cause or the reply's error tokens are passed to the superclass,
	 * depending on the constructor.
	 */
	public static final class GetChannelsBySessionIdCallException extends GatewayCallException {
		private final GetChannelsBySessionIdCallErrorCode errorCode;
		private final GetChannelsBySessionIdCallMessageToken messageToken;

		public GetChannelsBySessionIdCallException(GetChannelsBySessionIdCallErrorCode errorCode) {
			this.errorCode = errorCode;
			messageToken = null;
		}

		public GetChannelsBySessionIdCallException(GetChannelsBySessionIdCallErrorCode errorCode, Exception e) {
			super(e);
			this.errorCode = errorCode;
			this.messageToken = null;
		}

		public GetChannelsBySessionIdCallException(GetChannelsBySessionIdCallErrorCode errorCode, AmfObject errorTokens, GetChannelsBySessionIdCallMessageToken messageToken) {
			super(errorTokens);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}

		public final GetChannelsBySessionIdCallErrorCode getErrorCode() {
			return errorCode;
		}

		@Override
		public final String toString() {
			// Adds the error code after the superclass text, for example "<superclass text>:
			// HttpError".
			return String.format("%s: %s", super.toString(), errorCode);
		}

	}
}
