/*
 * Builds an AMF request holding a locale and a session id, sends it to the
 * "Broadcaster.getUserSettings" gateway method at GATEWAY_URL_RGW, and turns the reply into a
 * result with two boolean flags. The blocking call and the listener-based callAsync share
 * createParams and parseResponse, so both raise the same error codes. callAsyncF wraps callAsync
 * by installing its own listener that completes a future. Gateway failures become HttpError, a
 * missing or false success flag becomes Unsuccessful, and any failure while reading the flags
 * becomes InvalidResponse.
 */
package tv.velbedex.velbedex.gateway;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.Executor;

import tv.velbedex.library.player.impl.GWUtil;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.gateway.OnGatewayResultListener;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.rtmp.AmfValue;
import tv.velbedex.library.player.impl.util.ULog;

public final class GetUserSettingsCall extends GatewayCall
{
	private static final String TAG = "GetUserSettingsCall";
	
	/**
	 * Receives the outcome of callAsync, so it must be set before callAsync runs, either by a
	 * constructor or by callAsyncF. callAsyncF sets it and nothing clears it, so a second
	 * callAsyncF on the same instance fails its checkState.
	 */
	private GetUserSettingsCallResultListener listener;
	/**
	 * When null, callbacks run directly on the thread that delivers the gateway result; otherwise
	 * each callback is wrapped in a Runnable and handed to this executor.
	 */
	private Executor executor;
	
	/**
	 * For each gateway reply, callAsync invokes exactly one of these two methods: the result on a
	 * successful parse, the exception on a parse failure or a transport error.
	 */
	public static interface GetUserSettingsCallResultListener
	{ 
		void onGetUserSettingsCallResult(GetUserSettingsCallResult result);
		void onGetUserSettingsCallException(GetUserSettingsCallException exception);
	}
	
	/**
	 * Leaves listener and executor null, which is the state callAsyncF requires; the blocking call
	 * uses neither field.
	 */
	public GetUserSettingsCall()
	{
		this(null, null);
	}
	
	public GetUserSettingsCall(GetUserSettingsCallResultListener listener)
	{
		this(listener, null);
	}
	
	public GetUserSettingsCall(GetUserSettingsCallResultListener listener, Executor executor)
	{
		this.listener = listener;
		this.executor = executor;
	}
	
	/**
	 * Starts from the inherited createDefaultParams and adds locale and sessionId. When the
	 * inherited locale field is null, GWUtil.getFixedupLocale() supplies the value; otherwise that
	 * field is passed through GWUtil.fixupLocale.
	 */
	private AmfObject createParams(
			String sessionId)
	{
		ULog.v(TAG, " --- Creating request data...");
		
		AmfObject params = createDefaultParams();
		
		// locale
		params.chainString("locale", (locale == null) ? GWUtil.getFixedupLocale().toString() : GWUtil.fixupLocale(locale).toString());
		
		// sessionId
		params.chainString("sessionId", sessionId);
		
		return params;
	}
	
	/**
	 * Throws Unsuccessful unless success is present, of type BOOL and true. This check sits outside
	 * the try, so it keeps that code instead of becoming InvalidResponse.
	 */
	private static GetUserSettingsCallResult parseResponse(AmfObject response) throws GetUserSettingsCallException
	{
		// The null test means a reply with no success key is reported as Unsuccessful, not as
		// InvalidResponse.
		AmfObject obj = response.chainExtract("success");
		
		// if amf object is not found or the value is not true, then throw an exception
		if(obj == null || (obj.type != AmfValue.BOOL || obj.boolValue != true))
		{
			throw new GetUserSettingsCallException(GetUserSettingsCallErrorCode.Unsuccessful);
		}
		
		try
		{
			GetUserSettingsCallResult result = new GetUserSettingsCallResult();
			// If reading either flag throws, the catch below reports InvalidResponse and keeps the
			// original exception as the cause.
			boolean isPostingToFacebookEnabled = response.chainExtract("isPostingToFacebookEnabled").boolValue();
			boolean isUploadingToYoutubeEnabled = response.chainExtract("isUploadingToYoutubeEnabled").boolValue();
			result.facebookEnabled = isPostingToFacebookEnabled;
			result.youtubeEnabled = isUploadingToYoutubeEnabled;
			return result;
		}
		catch(Exception e)
		{
			throw new GetUserSettingsCallException(GetUserSettingsCallErrorCode.InvalidResponse, e);
		}
	}
	
	/**
	 * Blocks the calling thread for the whole gateway round trip and ignores listener and
	 * executor, so it works on an instance built by any constructor.
	 */
	public GetUserSettingsCallResult call(
			String sessionId) throws GetUserSettingsCallException
	{
		// create the request data...
		AmfObject params = createParams(sessionId);
		
		// call the gateway
		ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);
		AmfObject response;
		try
		{
			response = call(GATEWAY_URL_RGW, "Broadcaster.getUserSettings", params);
		}
		catch(GatewayException e)
		{
			// Only transport failures are wrapped here; exceptions from parseResponse propagate
			// unchanged with their own codes.
			throw new GetUserSettingsCallException(GetUserSettingsCallErrorCode.HttpError, e);
		}
		
		// parse the response
		return parseResponse(response);
	}
	
	/**
	 * The result is captured as final so the Runnable can deliver it later on the executor's
	 * thread.
	 */
	private void resultCallback(final GetUserSettingsCallResult result)
	{
		if(executor == null)
		{
			listener.onGetUserSettingsCallResult(result);
		}
		else
		{
			executor.execute(
				new Runnable()
				{
					@Override
					public void run()
					{
						listener.onGetUserSettingsCallResult(result);
					}
				}
					);
		}
	}
	
	private void exceptionCallback(final GetUserSettingsCallException exception)
	{
		if(executor == null)
		{
			listener.onGetUserSettingsCallException(exception);
		}
		else
		{
			executor.execute(
				new Runnable()
				{
					@Override
					public void run()
					{
						listener.onGetUserSettingsCallException(exception);
					}
				}
					);
		}
	}
	
	/**
	 * Returns at once; the outcome reaches listener through resultCallback or exceptionCallback
	 * and is never thrown to the caller.
	 */
	public void callAsync(
			String sessionId)
	{
		// create the request data...
		AmfObject params = createParams(sessionId);
		
		// call the gateway
		ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);
		call(GATEWAY_URL_RGW, "Broadcaster.getUserSettings", params, new OnGatewayResultListener()
			{
				@Override
				public void onGatewayResult(AmfObject response)
				{
					// parse the response
					final GetUserSettingsCallResult result;
					try
					{
						result = parseResponse(response);
					}
					catch(GetUserSettingsCallException e)
					{
						exceptionCallback(e);
						return;
					}
					
					resultCallback(result);
				}
				@Override
				public void onGatewayException(GatewayException exception)
				{
					// Uses the same HttpError mapping as the blocking call, so both paths report
					// transport failures the same way.
					exceptionCallback(new GetUserSettingsCallException(GetUserSettingsCallErrorCode.HttpError, exception));
				}
			}
				);
	}
	 
	/**
	 * Needs an instance made by the no-argument constructor; checkState throws
	 * IllegalStateException if a listener or executor was supplied. Because executor stays null,
	 * the future is completed on the thread that delivers the gateway result. A failure surfaces
	 * from get() as an ExecutionException that wraps the GetUserSettingsCallException.
	 */
	public ListenableFuture<GetUserSettingsCallResult> callAsyncF(
			String sessionId)
	{
		Preconditions.checkState(listener == null);
		Preconditions.checkState(executor == null);
		
		// prepare the output future
		final SettableFuture<GetUserSettingsCallResult> future = SettableFuture.create();
		listener = new GetUserSettingsCallResultListener()
		{
			@Override
			public void onGetUserSettingsCallResult(GetUserSettingsCallResult response)
			{
				future.set(response);
			}
			
			@Override
			public void onGetUserSettingsCallException(GetUserSettingsCallException exception)
			{
				future.setException(exception);
			}
		};
		
		// call asynchronously
		callAsync(sessionId);
		
		return future;
	}
	
	/**
	 * Callers branch on getErrorCode() to tell transport failures, a false or missing success
	 * flag, and unreadable replies apart.
	 */
	public static enum GetUserSettingsCallErrorCode
	{
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse
	}
	
	/**
	 * Pairs an error code with the cause kept by the GatewayCallException superclass: no cause, a
	 * Java exception, or an AMF errors object.
	 */
	public static final class GetUserSettingsCallException extends GatewayCallException
	{
		private final GetUserSettingsCallErrorCode errorCode;
		
		public GetUserSettingsCallException(GetUserSettingsCallErrorCode errorCode)
		{
			this.errorCode = errorCode;
		}
		
		public GetUserSettingsCallException(GetUserSettingsCallErrorCode errorCode,
				Exception cause)
		{
			super(cause);
			this.errorCode = errorCode;
		}
		
		public GetUserSettingsCallException(GetUserSettingsCallErrorCode errorCode,
				AmfObject amfErrors)
		{
			super(amfErrors);
			this.errorCode = errorCode;
		}
		
		public GetUserSettingsCallErrorCode getErrorCode()
		{
			return errorCode;
		}
	}
	
	/**
	 * parseResponse fills these from the isPostingToFacebookEnabled and
	 * isUploadingToYoutubeEnabled reply keys, in that order.
	 */
	public static final class GetUserSettingsCallResult
	{
		public boolean facebookEnabled;
		public boolean youtubeEnabled;
	}
}
