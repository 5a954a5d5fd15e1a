package tv.velbedex.gateway;

import java.util.ArrayList;
import java.util.List;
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
 * Gateway call for getUpcomingFeatured.
 *
 * Fetches the list of upcoming featured events.
 *
 * Usage: create the object with {@code new} (using the
 * {@link #GetUpcomingFeaturedCall(tv.velbedex.gateway.GetUpcomingFeaturedCall.UpcomingFeaturedCallback, java.util.concurrent.Executor)}
 * constructor for asynchronous calls), then call either
 * {@link #fetchFeatured(int, int, Optional, Optional, Optional)},
 * {@link #requestAsync(int, int, Optional, Optional, Optional)}, or
 * {@link #fetchFuture(int, int, Optional, Optional, Optional)}.
 */
public final class GetUpcomingFeaturedCall extends GatewayBase
{

// Gateway call result data model

/**
 * The call's result.
 */
public static final class UpcomingFeaturedResult
{

	/**
	 * Number of upcoming events.
	 */
	public double total;
	/**
	 * List of upcoming events.
	 */
	public List<UpcomingFeaturedEvent> upcoming;


	@Override
	public final String toString()
	{
		return MoreObjects.toStringHelper(this).
				add("total", total).
				add("upcoming", upcoming).
				toString();
	}

}


/**
 * Callback interface for asynchronous use.
 */
public static interface UpcomingFeaturedCallback
{

	public void onResult(UpcomingFeaturedResult result);
	public void onError(GetUpcomingFeaturedCallException error);

}


// End of data model


private static final Logger logger = LoggerFactory.getLogger(GetUpcomingFeaturedCall.class);

/**
 * callback and executor are read at delivery time, not at request time, which lets fetchFuture
 * install its callback after construction. Both are null after the no-argument constructor.
 */
private UpcomingFeaturedCallback callback;
private Executor executor;


/**
 * Create a synchronous call object.
 * Use {@link #fetchFeatured} to actually invoke the call.
 */
public GetUpcomingFeaturedCall()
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
public GetUpcomingFeaturedCall(UpcomingFeaturedCallback callback)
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
public GetUpcomingFeaturedCall(UpcomingFeaturedCallback callback, Executor executor)
{
	this.callback = callback;
	this.executor = executor;
}


/**
 * page and limit are always sent as doubles; the ints widen exactly, e.g. page 2 goes out as 2.0.
 * sessionId, screenSize and category are added only when present, and screenSize is sent as its
 * getValue() string.
 */
private AmfObject buildParams(final int page_, final int limit_, final Optional<String> sessionId_, final Optional<UpcomingFeaturedScreenSize> screenSize_, final Optional<String> category_)
{
	AmfObject params = createDefaultParams();
	params.chainString("locale", GWUtil.getFixedupLocale().toString());
	params.chainDouble("page", page_);
	params.chainDouble("limit", limit_);
	if(sessionId_.isPresent()) params.chainString("sessionId", sessionId_.get());
	if(screenSize_.isPresent()) params.chainString("screenSize", screenSize_.get().getValue());
	if(category_.isPresent()) params.chainString("category", category_.get());
	return params;
}


private static UpcomingFeaturedResult parseResponse(final AmfObject response) throws GetUpcomingFeaturedCallException
{
	// "error" wins over "success" because it is checked first. Whatever the gateway's error code,
	// the result is InvalidResponse; the code is only logged, while errorTokens travels with the
	// exception.
	final AmfObject error = response.chainExtract("error");
	if(error != null)
	{
		final AmfObject errorTokens = response.chainExtract("errorTokens");
		final String errorCode = error.chainExtractString("code");
		logger.warn("Unknown error code: {}", errorCode);
		// Only null fits here, since GetUpcomingFeaturedCallMessageToken has no constants.
		throw new GetUpcomingFeaturedCallException(GetUpcomingFeaturedCallErrorCode.InvalidResponse, errorTokens, null);
	}

	final AmfObject successObj = response.chainExtract("success");
	final boolean success = successObj != null && successObj.type == AmfValue.BOOL;
	// boolValue is read only after the short-circuit has confirmed a non-null boolean. A missing
	// or non-boolean flag logs the full response, while an explicit false throws Unsuccessful
	// silently.
	if(!success || !successObj.boolValue)
	{
		if(!success) logger.error("GW response has no \"success\" field: {}", response);
		throw new GetUpcomingFeaturedCallException(GetUpcomingFeaturedCallErrorCode.Unsuccessful);
	}

	try
	{
		final UpcomingFeaturedResult result = new UpcomingFeaturedResult();
		// total arrives as a double and is kept as one. It is not checked against the number of
		// entries in upcoming.
		double total = response.chainExtract("total").doubleValue();
		final List<UpcomingFeaturedEvent> upcoming = new ArrayList();
		AmfObject arrayObj = response.chainExtract("upcoming");
		// A missing "upcoming" array throws here and ends as InvalidResponse. An empty array
		// yields an empty list, never null.
		final int arrayLength = arrayObj.chainValue.size();
		for(int i = 0; i < arrayLength; i++)
		{
			// Every event field is required: chainExtract yields null for an absent key, as the
			// checks above assume, and the chained value call then throws. One malformed entry
			// therefore fails the whole page instead of being skipped.
			AmfObject property = arrayObj.chainExtract(i);
			UpcomingFeaturedEvent instance_UpcomingFeaturedEvent = new UpcomingFeaturedEvent();
			instance_UpcomingFeaturedEvent.channelId = property.chainExtract("channelId").stringValue();
			instance_UpcomingFeaturedEvent.channelIsLive = property.chainExtract("channelIsLive").boolValue();
			instance_UpcomingFeaturedEvent.channelPicture = property.chainExtract("channelPicture").stringValue();
			instance_UpcomingFeaturedEvent.channelPictureFeatured = property.chainExtract("channelPictureFeatured").stringValue();
			instance_UpcomingFeaturedEvent.channelTitle = property.chainExtract("channelTitle").stringValue();
			instance_UpcomingFeaturedEvent.channelUrl = property.chainExtract("channelUrl").stringValue();
			instance_UpcomingFeaturedEvent.eventDescription = property.chainExtract("eventDescription").stringValue();
			instance_UpcomingFeaturedEvent.eventFollower = property.chainExtract("eventFollower").stringValue();
			instance_UpcomingFeaturedEvent.eventId = property.chainExtract("eventId").stringValue();
			instance_UpcomingFeaturedEvent.eventIsFeatured = property.chainExtract("eventIsFeatured").boolValue();
			instance_UpcomingFeaturedEvent.eventLength = property.chainExtract("eventLength").stringValue();
			instance_UpcomingFeaturedEvent.eventStartPst = property.chainExtract("eventStartPst").stringValue();
			// The response key is "rawEventTitle" while the field is eventTitle, so renaming
			// either side breaks this mapping.
			instance_UpcomingFeaturedEvent.eventTitle = property.chainExtract("rawEventTitle").stringValue();
			instance_UpcomingFeaturedEvent.followed = property.chainExtract("followed").boolValue();
			instance_UpcomingFeaturedEvent.userFullname = property.chainExtract("userFullname").stringValue();
			instance_UpcomingFeaturedEvent.userId = property.chainExtract("userId").stringValue();
			instance_UpcomingFeaturedEvent.userName = property.chainExtract("userName").stringValue();
			instance_UpcomingFeaturedEvent.statusOfChat = property.chainExtract("statusOfChat").stringValue();
			instance_UpcomingFeaturedEvent.statusOfSocialStream = property.chainExtract("statusOfSocialStream").stringValue();
			upcoming.add(instance_UpcomingFeaturedEvent);
		}
		// The result is filled only after the whole array has been parsed, so no partial list
		// escapes.
		result.total = total;
		result.upcoming = upcoming;
		return result;
	}
	catch(Exception e)
	{
		// The full response is dumped before throwing, and the original exception is kept as the
		// cause.
		AmfObject.chainDump(logger, response);
		throw new GetUpcomingFeaturedCallException(GetUpcomingFeaturedCallErrorCode.InvalidResponse, e);
	}
}


/**
 * Invoke the gateway call synchronously.
 *
 * @param page_ page is the index of the paging
 * @param limit_ limit is the max number of entries in resultset
 * @param sessionId_ optional session id sent with the request
 * @param screenSize_ size type of the user screen (optional)
 * @param category_ category to filter on (optional)
 * @return the call's result interpreted to {@link UpcomingFeaturedResult}.
 * @throws GetUpcomingFeaturedCallException if an error occurs during the call or the parsing of the response.
 */
public final UpcomingFeaturedResult fetchFeatured(final int page_, final int limit_, final Optional<String> sessionId_, final Optional<UpcomingFeaturedScreenSize> screenSize_, final Optional<String> category_) throws GetUpcomingFeaturedCallException
{
	// Runs on the calling thread. Gateway transport failures become HttpError before any parsing
	// happens.
	final AmfObject params = buildParams(page_, limit_, sessionId_, screenSize_, category_);
	final AmfObject response;
	try
	{
		response = callRGWSecure("Velbedex.getUpcomingFeatured", params);
	}
	catch(GatewayException e)
	{
		throw new GetUpcomingFeaturedCallException(GetUpcomingFeaturedCallErrorCode.HttpError, e);
	}

	return parseResponse(response);
}


/**
 * Without an executor, the callback runs inline on the thread that delivered the gateway result.
 * With one, it is posted and runs later on the executor's thread.
 */
private void deliverResult(final UpcomingFeaturedResult result)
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


private void deliverError(final GetUpcomingFeaturedCallException error)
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
 * {@link #GetUpcomingFeaturedCall(UpcomingFeaturedCallback)}, or on the given executor's thread if created with
 * {@link #GetUpcomingFeaturedCall(tv.velbedex.gateway.GetUpcomingFeaturedCall.UpcomingFeaturedCallback, java.util.concurrent.Executor)}.
 *
 * @param page_ page is the index of the paging
 * @param limit_ limit is the max number of entries in resultset
 * @param sessionId_ optional session id sent with the request
 * @param screenSize_ size type of the user screen (optional)
 * @param category_ category to filter on (optional)
 */
public final void requestAsync(final int page_, final int limit_, final Optional<String> sessionId_, final Optional<UpcomingFeaturedScreenSize> screenSize_, final Optional<String> category_)
{
	final AmfObject params = buildParams(page_, limit_, sessionId_, screenSize_, category_);
	// Exactly one of onResult or onError follows each gateway delivery, because parse and
	// transport failures both route to onError.
	callRGWSecure("Velbedex.getUpcomingFeatured", params, new OnGatewayResultListener()
	{
		@Override public void onGatewayResult(AmfObject response)
		{
			final UpcomingFeaturedResult result;
			try
			{
				result = parseResponse(response);
			}
			catch(GetUpcomingFeaturedCallException e)
			{
				deliverError(e);
				// The return prevents onResult from also firing and keeps result definitely
				// assigned.
				return;
			}

			deliverResult(result);
		}

		@Override public void onGatewayException(GatewayException e)
		{
			deliverError(new GetUpcomingFeaturedCallException(GetUpcomingFeaturedCallErrorCode.HttpError, e));
		}
	});
}


/**
 * Invoke the gateway call in the future domain.
 * Must be created with the default constructor ({@link #GetUpcomingFeaturedCall}).
 *
 * @param page_ page is the index of the paging
 * @param limit_ limit is the max number of entries in resultset
 * @param sessionId_ optional session id sent with the request
 * @param screenSize_ size type of the user screen (optional)
 * @param category_ category to filter on (optional)
 * @return a future representing pending completion of the task,
 *         which results in {@link UpcomingFeaturedResult}.
 */
public final ListenableFuture<UpcomingFeaturedResult> fetchFuture(final int page_, final int limit_, final Optional<String> sessionId_, final Optional<UpcomingFeaturedScreenSize> screenSize_, final Optional<String> category_)
{
	// Both fields must be null, so only a default-constructed object qualifies. The callback
	// assigned below makes any later fetchFuture on the same object fail this check, so there is
	// one future per object.
	Preconditions.checkState(callback == null);
	Preconditions.checkState(executor == null);

	final SettableFuture<UpcomingFeaturedResult> future = SettableFuture.create();

	// This must be set before requestAsync so it is in place whenever the gateway delivers. With
	// no executor, the future completes on the delivering thread.
	callback = new UpcomingFeaturedCallback()
	{
		@Override public void onResult(UpcomingFeaturedResult result)
		{
			future.set(result);
		}

		@Override public void onError(GetUpcomingFeaturedCallException error)
		{
			future.setException(error);
		}
	};

	requestAsync(page_, limit_, sessionId_, screenSize_, category_);

	return future;
}


public static final class GetUpcomingFeaturedCallException extends GatewayCallException
{
	private final GetUpcomingFeaturedCallErrorCode errorCode;
	private final GetUpcomingFeaturedCallMessageToken messageToken;

	/**
	 * Create a call exception with the given error code and message token.
	 */
	public GetUpcomingFeaturedCallException(GetUpcomingFeaturedCallErrorCode errorCode_, AmfObject errorTokens_, GetUpcomingFeaturedCallMessageToken messageToken_)
	{
		super(errorTokens_);
		errorCode = errorCode_;
		messageToken = messageToken_;
	}


	/**
	 * Create a call exception with the given error code and a generic message.
	 */
	public GetUpcomingFeaturedCallException(GetUpcomingFeaturedCallErrorCode errorCode_)
	{
		errorCode = errorCode_;
		messageToken = null;
	}


	/**
	 * Create a call exception with the given error code and a message derived from the given {@link Exception}.
	 */
	public GetUpcomingFeaturedCallException(GetUpcomingFeaturedCallErrorCode errorCode_, Exception cause_)
	{
		super(cause_);
		errorCode = errorCode_;
		messageToken = null;
	}


	/**
	 * Returns error code.
	 * Informative error code, can be used for filtering for exceptions.
	 */
	public final GetUpcomingFeaturedCallErrorCode getErrorCode()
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
 * HttpError comes from transport failures, Unsuccessful from a false or missing success flag, and
 * InvalidResponse from an "error" field or a parse failure.
 */
public static enum GetUpcomingFeaturedCallErrorCode
{
	InvalidRequest, HttpError, Unsuccessful, InvalidResponse
}

public static enum GetUpcomingFeaturedCallMessageToken
{
}

}
