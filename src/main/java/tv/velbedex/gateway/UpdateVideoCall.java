/*
 * Sends a video's updated metadata (title, description, privacy flag, tags) through the gateway
 * method "Video.updateByUser" and reports whether the server accepted it. Three entry points share
 * buildParams and checkResponse. updateVideo blocks and throws, updateVideoAsync reports through
 * the Callback, handing it to the Executor when one is given, and updateVideoFuture installs its
 * own Callback that completes a future. The callback and executor fields are the state that links
 * the async path to the notify helpers.
 */
package tv.velbedex.gateway;

import java.util.List;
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

public final class UpdateVideoCall extends GatewayBase
{
	private static final Logger logger = LoggerFactory.getLogger(UpdateVideoCall.class);

	/**
	 * Transport failures map to HttpError, a response carrying an "error" object maps to
	 * InvalidResponse, and a missing, non-boolean or false "success" maps to Unsuccessful.
	 * InvalidRequest is not raised anywhere in this class.
	 */
	public enum UpdateVideoCallErrorCode
	{
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse,
	}

	public enum UpdateVideoCallMessageToken
	{
	}

	/**
	 * Carries the error code for callers to branch on; the message token can only be null, because
	 * its enum has no constants.
	 */
	public static final class UpdateVideoCallException extends GatewayCallException
	{
		private final UpdateVideoCallErrorCode errorCode;
		private final UpdateVideoCallMessageToken messageToken;

		public UpdateVideoCallException(UpdateVideoCallErrorCode errorCode)
		{
			super();
			this.errorCode = errorCode;
			this.messageToken = null;
		}

		public UpdateVideoCallException(UpdateVideoCallErrorCode errorCode, Exception exception)
		{
			super(exception);
			this.errorCode = errorCode;
			this.messageToken = null;
		}

		public UpdateVideoCallException(UpdateVideoCallErrorCode errorCode, AmfObject details, UpdateVideoCallMessageToken messageToken)
		{
			super(details);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}

		public final UpdateVideoCallErrorCode getErrorCode()
		{
			return errorCode;
		}

		@Override
		public final String toString()
		{
			return String.format("%s: %s", super.toString(), errorCode);
		}
	}

	/**
	 * Set by the constructors or by updateVideoFuture; a null executor means callbacks run
	 * directly on the thread that delivers the gateway result.
	 */
	private Callback callback;
	private Executor executor;

	public UpdateVideoCall()
	{
		this(null, null);
	}

	public UpdateVideoCall(Callback callback)
	{
		this(callback, null);
	}

	public UpdateVideoCall(Callback callback, Executor executor)
	{
		this.callback = callback;
		this.executor = executor;
	}

	private AmfObject buildParams(String userName, String sessionId, String fileName, String title, String description, boolean isPrivate, List<String> tags)
	{
		AmfObject params = createDefaultParams();
		params.chainString("locale", GWUtil.getFixedupLocale().toString());
		params.chainString("userName", userName);
		params.chainString("sessionId", sessionId);
		params.chainString("fileName", fileName);
		params.chainString("title", title);
		params.chainString("description", description);
		params.chainBool("isPrivate", isPrivate);
		params.chainStringArray("tags", tags);
		return params;
	}

	/**
	 * The "error" object is checked before "success", so a response holding both an error and
	 * success=true still fails.
	 */
	private static void checkResponse(AmfObject result) throws UpdateVideoCallException
	{
		AmfObject error = result.chainExtract("error");
		if(error != null)
		{
			AmfObject details = result.chainExtract("errorTokens");
			String errorCode = error.chainExtractString("code");
			// Every error code is logged as unknown and mapped to InvalidResponse, with the
			// errorTokens object attached as details.
			logger.warn("Unknown error code: {}", errorCode);
			throw new UpdateVideoCallException(UpdateVideoCallErrorCode.InvalidResponse, details, null);
		}
		AmfObject success = result.chainExtract("success");
		if(success == null || success.type != AmfValue.BOOL || !success.boolValue)
		{
			// Only a missing or non-boolean field is logged; an explicit false fails quietly with
			// Unsuccessful.
			if(success == null || success.type != AmfValue.BOOL)
			{
				logger.error("GW response has no \"success\" field: {}", result);
			}
			throw new UpdateVideoCallException(UpdateVideoCallErrorCode.Unsuccessful);
		}
	}

	/**
	 * Blocks until the gateway replies. A GatewayException becomes HttpError with the cause
	 * attached, and exceptions from checkResponse pass straight through to the caller.
	 */
	public final void updateVideo(String userName, String sessionId, String fileName, String title, String description, boolean isPrivate, List<String> tags) throws UpdateVideoCallException
	{
		AmfObject params = buildParams(userName, sessionId, fileName, title, description, isPrivate, tags);

		AmfObject result;
		try
		{
			result = callRGWSecure("Video.updateByUser", params);
		}
		catch(GatewayException exception)
		{
			throw new UpdateVideoCallException(UpdateVideoCallErrorCode.HttpError, exception);
		}

		checkResponse(result);
	}

	/**
	 * Needs callback to be set, either by a constructor or by updateVideoFuture, before any
	 * gateway result arrives.
	 */
	private void notifySuccess()
	{
		if(executor == null)
		{
			callback.onSuccess();
		}
		else
		{
			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					callback.onSuccess();
				}
			});
		}
	}
	private void notifyFailure(final UpdateVideoCallException exception)
	{
		if(executor == null)
		{
			callback.onFailure(exception);
		}
		else
		{
			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					callback.onFailure(exception);
				}
			});
		}
	}

	/**
	 * Returns at once. Each listener invocation leads to exactly one notification: failure for a
	 * gateway exception or a rejected response, success otherwise.
	 */
	public final void updateVideoAsync(String userName, String sessionId, String fileName, String title, String description, boolean isPrivate, List<String> tags)
	{
		AmfObject params = buildParams(userName, sessionId, fileName, title, description, isPrivate, tags);

		callRGWSecure("Video.updateByUser", params, new OnGatewayResultListener()
		{
			@Override
			public void onGatewayResult(AmfObject result)
			{
				try
				{
					checkResponse(result);
				}
				catch(UpdateVideoCallException exception)
				{
					notifyFailure(exception);
					// Without this return, a failed response would also be reported as a success.
					return;
				}
				notifySuccess();
			}

			@Override
			public void onGatewayException(GatewayException exception)
			{
				notifyFailure(new UpdateVideoCallException(UpdateVideoCallErrorCode.HttpError, exception));
			}
		});
	}

	public interface Callback
	{
		public void onSuccess();
		public void onFailure(UpdateVideoCallException exception);
	}

	/**
	 * Requires an instance built without a callback or executor. It then installs its own
	 * callback, so a second call on the same instance fails the state check, and each future needs
	 * a fresh instance. Because executor stays null, the future completes on the thread that
	 * delivers the gateway result.
	 */
	public final ListenableFuture<Void> updateVideoFuture(String userName, String sessionId, String fileName, String title, String description, boolean isPrivate, List<String> tags)
	{
		Preconditions.checkState(callback == null);
		Preconditions.checkState(executor == null);

		final SettableFuture<Void> future = SettableFuture.create();
		callback = new Callback()
		{
			@Override
			public void onSuccess()
			{
				future.set(null);
			}

			@Override
			public void onFailure(UpdateVideoCallException exception)
			{
				future.setException(exception);
			}
		};

		updateVideoAsync(userName, sessionId, fileName, title, description, isPrivate, tags);

		return future;
	}
}
