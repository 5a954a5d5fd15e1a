/*
 * Requests one event from the remote gateway for an event id, user name and session id, and maps
 * the reply's "event" object into an UpcomingEvent inside an EventProfileResult. buildParams makes
 * the request and parseResponse turns the reply into a result or a typed exception, for the
 * blocking, callback and future entry points alike. Asynchronous outcomes pass through
 * deliverResult and deliverException, which share the callback and executor fields. The future
 * entry point installs its own callback, so it needs an instance created with neither field set.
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
 * Wraps Velbedex.getEventProfile, which fetches one event for a given event id, user name and
 * session id. It offers blocking, callback and future entry points.
 */
public final class GetEventProfileCall extends GatewayBase {
	private static final Logger LOG = LoggerFactory.getLogger(GetEventProfileCall.class);

	public static interface Callback {
		void onResult(EventProfileResult result);
		void onFailure(GetEventProfileCallException error);
	}

	/**
	 * Read without a null check on delivery, so the callback entry point needs it set before the
	 * reply comes back.
	 */
	private Callback callback;
	/**
	 * When null, callbacks run on the thread that reports the gateway outcome; otherwise they are
	 * posted here.
	 */
	private Executor executor;

	public GetEventProfileCall() {
		this(null, null);
	}

	public GetEventProfileCall(Callback callback) {
		this(callback, null);
	}

	public GetEventProfileCall(Callback callback, Executor executor) {
		this.callback = callback;
		this.executor = executor;
	}

	/**
	 * Adds the locale, event id, user name and session id as strings to the base parameters from
	 * createDefaultParams.
	 */
	private AmfObject buildParams(String eventId, String userName, String sessionId) {
		AmfObject params = createDefaultParams();
		params.chainString("locale", GWUtil.getFixedupLocale().toString());

		params.chainString("eventId", eventId);
		params.chainString("userName", userName);
		params.chainString("sessionId", sessionId);
		return params;
	}

	private static EventProfileResult parseResponse(AmfObject response) throws GetEventProfileCallException {
		{
			// The "error" object is tested before "success", so its presence alone makes the reply
			// fail.
			AmfObject error = response.chainExtract("error");
			if (error != null) {
				AmfObject errorTokens = response.chainExtract("errorTokens");
				String errorCodeName = error.chainExtractString("code");
				LOG.warn("Unknown error code: {}", errorCodeName);
				// No message token is ever chosen, because the enum declares no constants. The
				// code name is logged, and the exception is always InvalidResponse with the
				// reply's error tokens.
				GetEventProfileCallMessageToken token = null;
				throw new GetEventProfileCallException(GetEventProfileCallErrorCode.InvalidResponse, errorTokens, token);
			}
		}

		{
			AmfObject responseSuccess = response.chainExtract("success");
			// A result is built only when "success" exists, has type BOOL and its boolValue is true.
			// Any other type, or false, ends in Unsuccessful.
			boolean success = responseSuccess != null && responseSuccess.type == AmfValue.BOOL;

			// Every event field is read as required. If any of the eighteen reads throws, the try
			// exits and the whole reply becomes InvalidResponse; for example, a reply missing only
			// "statusOfChat" yields no event at all.
			if (success && responseSuccess.boolValue) try {
				EventProfileResult result = new EventProfileResult();
				AmfObject eventAmf = response.chainExtract("event");
				UpcomingEvent event = new UpcomingEvent();
				event.channelId = eventAmf.chainExtract("channelId").stringValue();
				event.thumbnailUrl = eventAmf.chainExtract("thumbnailUrl").stringValue();
				event.channelTitle = eventAmf.chainExtract("channelTitle").stringValue();
				event.channelUrl = eventAmf.chainExtract("channelUrl").stringValue();
				event.eventDescription = eventAmf.chainExtract("eventDescription").stringValue();
				event.eventId = eventAmf.chainExtract("eventId").stringValue();
				// Several fields take names that differ from the reply's keys: eventFollower comes
				// from "eventAttender", followed from "eventAttending", and eventTitle from
				// "rawEventTitle".
				event.eventFollower = eventAmf.chainExtract("eventAttender").stringValue();
				event.followed = eventAmf.chainExtract("eventAttending").boolValue();
				// eventIsFeatured and isFeatured are read from two separate keys,
				// "eventIsFeatured" and "isFeatured".
				event.eventIsFeatured = eventAmf.chainExtract("eventIsFeatured").boolValue();
				event.eventLength = eventAmf.chainExtract("eventLength").stringValue();
				event.eventStartPst = eventAmf.chainExtract("eventStartPst").stringValue();
				event.eventTitle = eventAmf.chainExtract("rawEventTitle").stringValue();
				event.isFeatured = eventAmf.chainExtract("isFeatured").boolValue();
				event.tinyUrl = eventAmf.chainExtract("tinyUrl").stringValue();
				event.userFullname = eventAmf.chainExtract("userFullname").stringValue();
				event.userId = eventAmf.chainExtract("userId").stringValue();
				event.userName = eventAmf.chainExtract("userName").stringValue();
				event.statusOfChat = eventAmf.chainExtract("statusOfChat").stringValue();
				event.statusOfSocialStream = eventAmf.chainExtract("statusOfSocialStream").stringValue();
				result.event = event;


				return result;
			} catch (Exception e) {
				// The dump logs the full reply before the cause is wrapped, so the failing data
				// can be found in the log.
				AmfObject.chainDump(LOG, response);
				throw new GetEventProfileCallException(GetEventProfileCallErrorCode.InvalidResponse, e);
			}

			// Only an absent or non-BOOL "success" is logged here. For {success: false}, the
			// method goes straight to Unsuccessful without this log.
			if (!success) {
				LOG.error("GW response has no \"success\" field: {}", response);
			}
		}
		throw new GetEventProfileCallException(GetEventProfileCallErrorCode.Unsuccessful);
	}

	/**
	 * Returns only after the gateway call does. A GatewayException becomes HttpError, and
	 * parseResponse supplies the other outcomes.
	 */
	public final EventProfileResult fetchEventProfile(String eventId, String userName, String sessionId) throws GetEventProfileCallException {
		AmfObject params = buildParams(eventId, userName, sessionId);
		AmfObject response;
		try {
			response = callRGWSecure("Velbedex.getEventProfile", params);
		} catch (GatewayException e) {
			throw new GetEventProfileCallException(GetEventProfileCallErrorCode.HttpError, e);
		}
		return parseResponse(response);
	}

	/**
	 * Without an executor, onResult is called directly; with one, the final result is captured in
	 * a Runnable for the executor.
	 */
	private void deliverResult(final EventProfileResult result) {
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
	 * Same thread choice as deliverResult, applied to failures.
	 */
	private void deliverException(final GetEventProfileCallException error) {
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
	 * Returns at once. The listener sends a parsed event to onResult, and both parse errors and
	 * gateway exceptions to onFailure; transport failures are tagged HttpError.
	 */
	public final void fetchEventProfileAsync(String eventId, String userName, String sessionId) {
		AmfObject params = buildParams(eventId, userName, sessionId);
		callRGWSecure("Velbedex.getEventProfile", params, new OnGatewayResultListener() {
			@Override
			public void onGatewayResult(AmfObject response) {
				EventProfileResult result;
				try {
					result = parseResponse(response);
				} catch (GetEventProfileCallException e) {
					deliverException(e);
					return;
				}
				deliverResult(result);
			}

			@Override
			public void onGatewayException(GatewayException e) {
				deliverException(new GetEventProfileCallException(GetEventProfileCallErrorCode.HttpError, e));
			}
		});
	}

	public final ListenableFuture<EventProfileResult> fetchEventProfileFuture(String eventId, String userName, String sessionId) {
		// Passes only for an instance built with the no-argument constructor. Since a callback is
		// stored below, a repeat call on the same instance fails this check, so each future needs
		// a fresh instance.
		Preconditions.checkState(callback == null);
		Preconditions.checkState(executor == null);
		final SettableFuture<EventProfileResult> future = SettableFuture.create();
		callback = new Callback() {
			@Override
			public void onResult(EventProfileResult result) {
				future.set(result);
			}

			@Override
			public void onFailure(GetEventProfileCallException error) {
				future.setException(error);
			}
		};
		// The callback already exists when the request starts. With no executor, the future
		// completes on the thread that reports the gateway outcome.
		fetchEventProfileAsync(eventId, userName, sessionId);
		return future;
	}

	public static final class EventProfileResult {
		public UpcomingEvent event;

		@Override
		public final String toString() {
			return MoreObjects.toStringHelper(this)
					.add("event", event)
					.toString();
		}

	}

	public static enum GetEventProfileCallErrorCode {
		InvalidRequest, HttpError, Unsuccessful, InvalidResponse
	}

	public static enum GetEventProfileCallMessageToken {
		;

	}

	/**
	 * Keeps the error code. Depending on the constructor, the superclass receives either the cause
	 * or the reply's error tokens.
	 */
	public static final class GetEventProfileCallException extends GatewayCallException {
		private final GetEventProfileCallErrorCode errorCode;
		private final GetEventProfileCallMessageToken messageToken;

		public GetEventProfileCallException(GetEventProfileCallErrorCode errorCode) {
			this.errorCode = errorCode;
			messageToken = null;
		}

		public GetEventProfileCallException(GetEventProfileCallErrorCode errorCode, Exception e) {
			super(e);
			this.errorCode = errorCode;
			this.messageToken = null;
		}

		public GetEventProfileCallException(GetEventProfileCallErrorCode errorCode, AmfObject errorTokens, GetEventProfileCallMessageToken messageToken) {
			super(errorTokens);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}

		public final GetEventProfileCallErrorCode getErrorCode() {
			return errorCode;
		}

		@Override
		public final String toString() {
			// Joins the superclass text and the code, for example "<superclass text>:
			// InvalidResponse".
			return String.format("%s: %s", super.toString(), errorCode);
		}

	}
}
