/*
 * Sets a password lock on a video through the gateway method "Video.setPasswordLock", optionally
 * including a numeric stream id, and reports whether the server accepted it. Three entry points
 * share buildParams and checkResponse. setPasswordLock blocks and throws, setPasswordLockAsync
 * reports through the Callback, handing it to the Executor when one is set, and
 * setPasswordLockFuture installs a Callback that completes a future. The callback and executor
 * fields are the state linking the async path with the notify helpers.
 */
package tv.velbedex.gateway;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Preconditions;
import quince.concurrent.ListenableFuture;
import quince.concurrent.SettableFuture;

import tv.velbedex.library.player.impl.GWUtil;
import tv.velbedex.library.player.impl.gateway.GatewayBase;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.gateway.OnGatewayResultListener;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.rtmp.AmfValue;

public final class VideoSetPasswordLockCall extends GatewayBase
{
	private static final Logger logger = LoggerFactory.getLogger(VideoSetPasswordLockCall.class);

	/**
	 * HttpError comes from transport failures, InvalidResponse from an "error" object in the
	 * reply, and Unsuccessful from a missing, non-boolean or false "success". This class never
	 * raises InvalidRequest.
	 */
	public enum VideoSetPasswordLockCallErrorCode
	{
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse,
	}

	public enum VideoSetPasswordLockCallMessageToken
	{
	}

	/**
	 * Exposes only the error code; the message token is always null, since its enum declares no
	 * constants.
	 */
	public static final class VideoSetPasswordLockCallException extends GatewayCallException
	{
		private final VideoSetPasswordLockCallErrorCode errorCode;
		private final VideoSetPasswordLockCallMessageToken messageToken;

		public VideoSetPasswordLockCallException(VideoSetPasswordLockCallErrorCode errorCode)
		{
			super();
			this.errorCode = errorCode;
			this.messageToken = null;
		}

		public VideoSetPasswordLockCallException(VideoSetPasswordLockCallErrorCode errorCode, Exception exception)
		{
			super(exception);
			this.errorCode = errorCode;
			this.messageToken = null;
		}

		public VideoSetPasswordLockCallException(VideoSetPasswordLockCallErrorCode errorCode, AmfObject details, VideoSetPasswordLockCallMessageToken messageToken)
		{
			super(details);
			this.errorCode = errorCode;
			this.messageToken = messageToken;
		}

		public final VideoSetPasswordLockCallErrorCode getErrorCode()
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
	 * Filled in by a constructor or by setPasswordLockFuture; with no executor, callbacks run on
	 * whichever thread delivers the gateway result.
	 */
	private Callback callback;
	private Executor executor;

	public VideoSetPasswordLockCall()
	{
		this(null, null);
	}

	public VideoSetPasswordLockCall(Callback callback)
	{
		this(callback, null);
	}

	public VideoSetPasswordLockCall(Callback callback, Executor executor)
	{
		this.callback = callback;
		this.executor = executor;
	}

	/**
	 * The streamId key is written only when present, so an absent Optional leaves it out rather
	 * than sending a default such as 0.
	 */
	private AmfObject buildParams(String sessionId, String videoId, String password, Optional<Double> streamId)
	{
		AmfObject params = createDefaultParams();
		params.chainString("locale", GWUtil.getFixedupLocale().toString());
		params.chainString("sessionId", sessionId);
		params.chainString("videoId", videoId);
		params.chainString("password", password);
		if(streamId.isPresent())
			params.chainDouble("streamId", streamId.get());
		return params;
	}

	/**
	 * Checking "error" first means a reply with both an error and success=true is still rejected.
	 */
	private static void checkResponse(AmfObject result) throws VideoSetPasswordLockCallException
	{
		AmfObject error = result.chainExtract("error");
		if(error != null)
		{
			AmfObject details = result.chainExtract("errorTokens");
			String errorCode = error.chainExtractString("code");
			// Any code found is logged as unknown and turned into InvalidResponse, carrying
			// errorTokens as details.
			logger.warn("Unknown error code: {}", errorCode);
			throw new VideoSetPasswordLockCallException(VideoSetPasswordLockCallErrorCode.InvalidResponse, details, null);
		}
		AmfObject success = result.chainExtract("success");
		if(success == null || success.type != AmfValue.BOOL || !success.boolValue)
		{
			// A false "success" is not logged; only a missing or wrongly typed field is.
			if(success == null || success.type != AmfValue.BOOL)
			{
				logger.error("GW response has no \"success\" field: {}", result);
			}
			throw new VideoSetPasswordLockCallException(VideoSetPasswordLockCallErrorCode.Unsuccessful);
		}
	}

	/**
	 * Waits for the gateway reply; GatewayException is wrapped as HttpError, and checkResponse's
	 * exceptions reach the caller unchanged.
	 */
	public final void setPasswordLock(String sessionId, String videoId, String password, Optional<Double> streamId) throws VideoSetPasswordLockCallException
	{
		AmfObject params = buildParams(sessionId, videoId, password, streamId);

		AmfObject result;
		try
		{
			result = callRGWSecure("Video.setPasswordLock", params);
		}
		catch(GatewayException exception)
		{
			throw new VideoSetPasswordLockCallException(VideoSetPasswordLockCallErrorCode.HttpError, exception);
		}

		checkResponse(result);
	}

	/**
	 * Assumes callback was set by a constructor or by setPasswordLockFuture before the result
	 * arrives.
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
	private void notifyFailure(final VideoSetPasswordLockCallException exception)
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
	 * Does not wait for the reply. For each listener invocation exactly one notification follows:
	 * failure on a gateway exception or a bad response, success otherwise.
	 */
	public final void setPasswordLockAsync(String sessionId, String videoId, String password, Optional<Double> streamId)
	{
		AmfObject params = buildParams(sessionId, videoId, password, streamId);

		callRGWSecure("Video.setPasswordLock", params, new OnGatewayResultListener()
		{
			@Override
			public void onGatewayResult(AmfObject result)
			{
				try
				{
					checkResponse(result);
				}
				catch(VideoSetPasswordLockCallException exception)
				{
					notifyFailure(exception);
					// Stops a rejected response from falling through to notifySuccess.
					return;
				}
				notifySuccess();
			}

			@Override
			public void onGatewayException(GatewayException exception)
			{
				notifyFailure(new VideoSetPasswordLockCallException(VideoSetPasswordLockCallErrorCode.HttpError, exception));
			}
		});
	}

	public interface Callback
	{
		public void onSuccess();
		public void onFailure(VideoSetPasswordLockCallException exception);
	}

	/**
	 * Only valid on an instance with neither callback nor executor. Installing the future's
	 * callback makes any later call on the same instance fail the state check, so use one instance
	 * per future. The future completes on the gateway's result thread.
	 */
	public final ListenableFuture<Void> setPasswordLockFuture(String sessionId, String videoId, String password, Optional<Double> streamId)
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
			public void onFailure(VideoSetPasswordLockCallException exception)
			{
				future.setException(exception);
			}
		};

		setPasswordLockAsync(sessionId, videoId, password, streamId);

		return future;
	}
}
