package tv.velbedex.gateway;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.MoreObjects;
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

/**
 * Gateway call for getShowProfile.
 *
 * Fetches the profile of a channel, optionally regarding it with a specific user's
 * point of view.
 *
 * Usage: create the object with {@code new} (using the
 * {@link #GetShowProfileCall(tv.velbedex.gateway.GetShowProfileCall.ShowProfileCallback, java.util.concurrent.Executor)}
 * constructor for asynchronous calls), then call either
 * {@link #fetchProfile(String, boolean, Optional, Optional)},
 * {@link #requestAsync(String, boolean, Optional, Optional)}, or
 * {@link #fetchFuture(String, boolean, Optional, Optional)}.
 */
public final class GetShowProfileCall extends GatewayBase
{

// Gateway call result data model

/**
 * The call's result.
 */
public static final class ShowProfileResult
{

	/**
	 * Provides an BroadcasterChannel object of the request channelId.
	 */
	public BroadcasterChannel channel;


	@Override
	public final String toString()
	{
		return MoreObjects.toStringHelper(this).
				add("channel", channel).
				toString();
	}

}


/**
 * Callback interface for asynchronous use.
 */
public static interface ShowProfileCallback
{

	public void onResult(ShowProfileResult result);
	public void onError(GetShowProfileCallException error);

}


// End of data model


private static final Logger logger = LoggerFactory.getLogger(GetShowProfileCall.class);

/**
 * callback and executor are read when a result is delivered, not when the request is sent, so
 * fetchFuture can install its own callback after construction. Both stay null for the no-argument
 * constructor.
 */
private ShowProfileCallback callback;
private Executor executor;


/**
 * Create a synchronous call object.
 * Use {@link #fetchProfile} to actually invoke the call.
 */
public GetShowProfileCall()
{
	this(null, null);
}


/**
 * Create an asynchronous call object with the given callback.
 * The callback will be invoked directly on the thread that delivers the gateway result.<br>
 * Use {@link #requestAsync} to actually invoke the call.
 *
 * @param callback the callback on which the result will be delivered.
 */
public GetShowProfileCall(ShowProfileCallback callback)
{
	this(callback, null);
}


/**
 * Create an asynchronous call object with the given callback and executor.
 * The callback will be invoked on the given executor's thread.<br>
 * Use {@link #requestAsync} to actually invoke the call.
 *
 * @param callback the callback on which the result will be delivered.
 * @param executor see {@link Executor#execute}. If «null», callback will
 *            be invoked directly on the thread that delivers the gateway result.
 */
public GetShowProfileCall(ShowProfileCallback callback, Executor executor)
{
	this.callback = callback;
	this.executor = executor;
}


/**
 * Locale, channelId and onlyLiveHttp are always sent. userName and sessionId are added only when
 * present, so an absent Optional leaves the key out instead of sending an empty value.
 */
private AmfObject buildParams(final String channelId_, final boolean onlyLiveHttp_, final Optional<String> userName_, final Optional<String> sessionId_)
{
	AmfObject params = createDefaultParams();
	params.chainString("locale", GWUtil.getFixedupLocale().toString());
	params.chainString("channelId", channelId_);
	params.chainBool("onlyLiveHttp", onlyLiveHttp_);
	if(userName_.isPresent()) params.chainString("userName", userName_.get());
	if(sessionId_.isPresent()) params.chainString("sessionId", sessionId_.get());
	return params;
}


private static ShowProfileResult parseResponse(final AmfObject response) throws GetShowProfileCallException
{
	// "error" is checked before "success", so a response carrying both is reported as an error.
	// Every gateway error code maps to InvalidResponse here: the code is only logged, and
	// errorTokens is passed on to the exception.
	final AmfObject error = response.chainExtract("error");
	if(error != null)
	{
		final AmfObject errorTokens = response.chainExtract("errorTokens");
		final String errorCode = error.chainExtractString("code");
		logger.warn("Unknown error code: {}", errorCode);
		// The message token can only be null, since GetShowProfileCallMessageToken has no
		// constants.
		throw new GetShowProfileCallException(GetShowProfileCallErrorCode.InvalidResponse, errorTokens, null);
	}

	final AmfObject successObj = response.chainExtract("success");
	final boolean success = successObj != null && successObj.type == AmfValue.BOOL;
	// The short-circuit above means boolValue is read only when successObj is non-null and of
	// boolean type. A missing or non-boolean field is logged with the whole response. An explicit
	// false is thrown as Unsuccessful without logging.
	if(!success || !successObj.boolValue)
	{
		if(!success) logger.error("GW response has no \"success\" field: {}", response);
		throw new GetShowProfileCallException(GetShowProfileCallErrorCode.Unsuccessful);
	}

	// Fields read as chainExtract(key).stringValue() or .boolValue() are required. chainExtract
	// yields null for an absent key, as the checks above assume, and the chained call then throws.
	// Fields read through chainExtractString or chainExtractBoolean are stored without being
	// dereferenced. Any exception in this block, including a missing "channel" object, becomes
	// InvalidResponse.
	try
	{
		final ShowProfileResult result = new ShowProfileResult();
		AmfObject property = response.chainExtract("channel");
		BroadcasterChannel _channel = new BroadcasterChannel();
		_channel.channelId = property.chainExtract("channelId").stringValue();
		_channel.channelTitle = property.chainExtract("channelTitle").stringValue();
		_channel.broadcasterName = property.chainExtract("broadcasterName").stringValue();
		_channel.broadcasterAvatarUrl = property.chainExtractString("broadcasterAvatarUrl");
		_channel.viewerNumber = property.chainExtract("viewerNumber").stringValue();
		_channel.thumbnailUrl = property.chainExtract("thumbnailUrl").stringValue();
		_channel.status = property.chainExtract("status").stringValue();
		_channel.statusOfChat = property.chainExtract("statusOfChat").stringValue();
		_channel.liveHttpUrl = property.chainExtractString("liveHttpUrl");
		_channel.smoothStreamingUrl = property.chainExtractString("smoothStreamingUrl");
		_channel.textOnlyDescription = property.chainExtract("textOnlyDescription").stringValue();
		_channel.startDate = property.chainExtractString("startDate");
		_channel.tagline = property.chainExtract("tagline").stringValue();
		_channel.isFeatured = property.chainExtract("isFeatured").boolValue();
		_channel.isGeoLocked = property.chainExtract("isGeoLocked").boolValue();
		_channel.followerNumber = property.chainExtract("followerNumber").stringValue();
		_channel.followed = property.chainExtractBoolean("followed");
		_channel.is3d = property.chainExtract("is3d").boolValue();
		// The channel is attached only after every field was read, so a failure never hands out a
		// partly filled result.
		result.channel = _channel;
		return result;
	}
	catch(Exception e)
	{
		// The whole response is dumped before throwing so the malformed payload can be inspected.
		// The original exception stays attached as the cause.
		AmfObject.chainDump(logger, response);
		throw new GetShowProfileCallException(GetShowProfileCallErrorCode.InvalidResponse, e);
	}
}


/**
 * Invoke the gateway call synchronously.
 *
 * @param channelId_ is the channelId which is requested
 * @param onlyLiveHttp_ set this flag to true to request only the live http pointer
 * @param userName_ optional user name sent with the request
 * @param sessionId_ optional session id sent with the request
 * @return the call's result interpreted to {@link ShowProfileResult}.
 * @throws GetShowProfileCallException if an error occurs during the call or the parsing of the response.
 */
public final ShowProfileResult fetchProfile(final String channelId_, final boolean onlyLiveHttp_, final Optional<String> userName_, final Optional<String> sessionId_) throws GetShowProfileCallException
{
	// Runs on the calling thread. Transport failures surface as HttpError; everything after a
	// response arrives is classified by parseResponse.
	final AmfObject params = buildParams(channelId_, onlyLiveHttp_, userName_, sessionId_);
	final AmfObject response;
	try
	{
		response = callRGWSecure("Velbedex.getShowProfile", params);
	}
	catch(GatewayException e)
	{
		throw new GetShowProfileCallException(GetShowProfileCallErrorCode.HttpError, e);
	}

	return parseResponse(response);
}


/**
 * With no executor, the callback runs inline on the thread that delivered the gateway result.
 * Otherwise it is posted and runs whenever the executor schedules it.
 */
private void deliverResult(final ShowProfileResult result)
{
	if(executor == null) callback.onResult(result);
	else executor.execute(new Runnable()
	{
		@Override public void run()
		{
			callback.onResult(result);
		}
	});
}


private void deliverError(final GetShowProfileCallException error)
{
	if(executor == null) callback.onError(error);
	else executor.execute(new Runnable()
	{
		@Override public void run()
		{
			callback.onError(error);
		}
	});
}


/**
 * Invoke the gateway call asynchronously.
 * The callback will be invoked directly on the thread that delivers the gateway result if created with
 * {@link #GetShowProfileCall(ShowProfileCallback)}, or on the given executor's thread if created with
 * {@link #GetShowProfileCall(tv.velbedex.gateway.GetShowProfileCall.ShowProfileCallback, java.util.concurrent.Executor)}.
 *
 * @param channelId_ is the channelId which is requested
 * @param onlyLiveHttp_ set this flag to true to request only the live http pointer
 * @param userName_ optional user name sent with the request
 * @param sessionId_ optional session id sent with the request
 */
public final void requestAsync(final String channelId_, final boolean onlyLiveHttp_, final Optional<String> userName_, final Optional<String> sessionId_)
{
	final AmfObject params = buildParams(channelId_, onlyLiveHttp_, userName_, sessionId_);
	// Each gateway delivery ends in exactly one callback invocation, because parse failures and
	// transport failures both go to onError.
	callRGWSecure("Velbedex.getShowProfile", params, new OnGatewayResultListener()
	{
		@Override public void onGatewayResult(AmfObject response)
		{
			final ShowProfileResult result;
			try
			{
				result = parseResponse(response);
			}
			catch(GetShowProfileCallException e)
			{
				deliverError(e);
				// Returning here keeps onResult from also firing, and lets result stay final and
				// definitely assigned.
				return;
			}

			deliverResult(result);
		}

		@Override public void onGatewayException(GatewayException e)
		{
			deliverError(new GetShowProfileCallException(GetShowProfileCallErrorCode.HttpError, e));
		}
	});
}


/**
 * Invoke the gateway call in the future domain.
 * Must be created with the default constructor ({@link #GetShowProfileCall}).
 *
 * @param channelId_ is the channelId which is requested
 * @param onlyLiveHttp_ set this flag to true to request only the live http pointer
 * @param userName_ optional user name sent with the request
 * @param sessionId_ optional session id sent with the request
 * @return a future representing pending completion of the task,
 *         which results in {@link ShowProfileResult}.
 */
public final ListenableFuture<ShowProfileResult> fetchFuture(final String channelId_, final boolean onlyLiveHttp_, final Optional<String> userName_, final Optional<String> sessionId_)
{
	// Both fields must still be null, so this works only on an object built with the no-argument
	// constructor. The callback set below is non-null, so a second fetchFuture on the same object
	// fails this check: one future per object.
	Preconditions.checkState(callback == null);
	Preconditions.checkState(executor == null);

	final SettableFuture<ShowProfileResult> future = SettableFuture.create();

	// This must be assigned before requestAsync so it is in place whenever the gateway delivers.
	// With no executor, the future completes on the delivering thread.
	callback = new ShowProfileCallback()
	{
		@Override public void onResult(ShowProfileResult result)
		{
			future.set(result);
		}

		@Override public void onError(GetShowProfileCallException error)
		{
			future.setException(error);
		}
	};

	requestAsync(channelId_, onlyLiveHttp_, userName_, sessionId_);

	return future;
}


/**
 * Carries one GetShowProfileCallErrorCode for every failure of this call. toString appends that
 * code after the inherited text, separated by ": ".
 */
public static final class GetShowProfileCallException extends GatewayCallException
{
	private final GetShowProfileCallErrorCode errorCode;
	private final GetShowProfileCallMessageToken messageToken;

	/**
	 * Create a call exception with the given error code and message token.
	 */
	public GetShowProfileCallException(GetShowProfileCallErrorCode errorCode_, AmfObject errorTokens_, GetShowProfileCallMessageToken messageToken_)
	{
		super(errorTokens_);
		errorCode = errorCode_;
		messageToken = messageToken_;
	}


	/**
	 * Create a call exception with the given error code and a generic message.
	 */
	public GetShowProfileCallException(GetShowProfileCallErrorCode errorCode_)
	{
		errorCode = errorCode_;
		messageToken = null;
	}


	/**
	 * Create a call exception with the given error code and a message derived from the given {@link Exception}.
	 */
	public GetShowProfileCallException(GetShowProfileCallErrorCode errorCode_, Exception cause_)
	{
		super(cause_);
		errorCode = errorCode_;
		messageToken = null;
	}


	/**
	 * Returns error code.
	 * Informative error code, can be used for filtering for exceptions.
	 */
	public final GetShowProfileCallErrorCode getErrorCode()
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
 * HttpError comes from gateway transport failures, Unsuccessful from a false or missing success
 * flag, and InvalidResponse from an "error" field or a parse failure.
 */
public static enum GetShowProfileCallErrorCode
{
	InvalidRequest, HttpError, Unsuccessful, InvalidResponse
}

public static enum GetShowProfileCallMessageToken
{
}

}
