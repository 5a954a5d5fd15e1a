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

/**
 * Purchase.getUserBenefits gateway call.
 *
 * Returns a user's account type and benefits.
 *
 * Usage: create the object with {@code new} (using the
 * {@link #GetUserBenefitsCall(tv.velbedex.gateway.GetUserBenefitsCall.UserBenefitsCallback, java.util.concurrent.Executor)}
 * constructor for asynchronous calls), then call either
 * {@link #fetchBenefits(String, String)}, {@link #requestAsync(String, String)},
 * or {@link #fetchFuture(String, String)}.
 */
public final class GetUserBenefitsCall extends GatewayBase
{

// Gateway call result data model

/**
 * The call's result.
 */
public static final class UserBenefitsResult
{

	/**
	 * User's account type.
	 */
	public String accountType;
	/**
	 * User's benefits.
	 */
	public List<String> benefits;
	/**
	 * Date of premium membership start.
	 */
	public String premiumMembershipStartedAt;
	/**
	 * Date of premium membership expiry.
	 */
	public String premiumMembershipExpiresAt;
	/**
	 * True if subscription is recurring.
	 */
	public Boolean isRecurring;
	/**
	 * True if recurring subscription is cancelled.
	 */
	public Boolean isCanceled;


	@Override
	public final String toString()
	{
		return MoreObjects.toStringHelper(this).
				add("accountType", accountType).
				add("benefits", benefits).
				add("premiumMembershipStartedAt", premiumMembershipStartedAt).
				add("premiumMembershipExpiresAt", premiumMembershipExpiresAt).
				add("isRecurring", isRecurring).
				add("isCancelled", isCanceled).
				toString();
	}

}


/**
 * Callback interface for asynchronous use.
 */
public static interface UserBenefitsCallback
{

	public void onResult(UserBenefitsResult result);
	public void onError(GetUserBenefitsCallException error);

}


// End of data model


private static final Logger logger = LoggerFactory.getLogger(GetUserBenefitsCall.class);

/**
 * Read at delivery time rather than request time, which is what lets fetchFuture swap in its own
 * callback. Both are null after the no-argument constructor.
 */
private UserBenefitsCallback callback;
private Executor executor;


/**
 * Create a synchronous call object.
 * Use {@link #fetchBenefits} to actually invoke the call.
 */
public GetUserBenefitsCall()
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
public GetUserBenefitsCall(UserBenefitsCallback callback)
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
public GetUserBenefitsCall(UserBenefitsCallback callback, Executor executor)
{
	this.callback = callback;
	this.executor = executor;
}


/**
 * userName and sessionId are always sent along with the locale; neither is optional in this call.
 */
private AmfObject buildParams(final String userName_, final String sessionId_)
{
	AmfObject params = createDefaultParams();
	params.chainString("locale", GWUtil.getFixedupLocale().toString());
	params.chainString("userName", userName_);
	params.chainString("sessionId", sessionId_);
	return params;
}


private static UserBenefitsResult parseResponse(final AmfObject response) throws GetUserBenefitsCallException
{
	// The "error" check comes before "success", so a response with both counts as an error. Any
	// gateway error code becomes InvalidResponse: the code is logged and errorTokens goes into the
	// exception.
	final AmfObject error = response.chainExtract("error");
	if(error != null)
	{
		final AmfObject errorTokens = response.chainExtract("errorTokens");
		final String errorCode = error.chainExtractString("code");
		logger.warn("Unknown error code: {}", errorCode);
		// The message token is necessarily null, since GetUserBenefitsCallMessageToken has no
		// constants.
		throw new GetUserBenefitsCallException(GetUserBenefitsCallErrorCode.InvalidResponse, errorTokens, null);
	}

	final AmfObject successObj = response.chainExtract("success");
	// AMF type 1: boolean value
	final boolean success = successObj != null && successObj.type == 1;
	// The short-circuit guarantees boolValue is read only on a non-null boolean. A missing or
	// mistyped flag is logged with the response; an explicit false throws Unsuccessful without
	// logging.
	if(!success || !successObj.boolValue)
	{
		if(!success) logger.error("GW response has no \"success\" field: {}", response);
		throw new GetUserBenefitsCallException(GetUserBenefitsCallErrorCode.Unsuccessful);
	}

	try
	{
		final UserBenefitsResult result = new UserBenefitsResult();
		// accountType and the benefits array are required. chainExtract yields null for an absent
		// key, as the checks above assume, so a missing one throws and ends as InvalidResponse.
		String accountType = response.chainExtract("accountType").stringValue();
		final List<String> benefits = new ArrayList();
		AmfObject arrayObj = response.chainExtract("benefits");
		final int arrayLength = arrayObj.chainValue.size();
		// Each element is read as a string, and one unreadable element fails the whole response.
		// An empty array gives an empty list, never null.
		for(int i = 0; i < arrayLength; i++)
		{
			AmfObject property = arrayObj.chainExtract(i);
			String instance_String = property.stringValue();
			benefits.add(instance_String);
		}
		// These four are read through chainExtractString and chainExtractBoolean and stored
		// without being dereferenced. isRecurring and isCanceled are boxed Booleans, so they can
		// hold null.
		String premiumMembershipStartedAt = response.chainExtractString("premiumMembershipStartedAt");
		String premiumMembershipExpiresAt = response.chainExtractString("premiumMembershipExpiresAt");
		Boolean isRecurring = response.chainExtractBoolean("isRecurring");
		Boolean isCanceled = response.chainExtractBoolean("isCanceled");
		// The result is filled only after every value was read, so a failure never hands out a
		// partial result.
		result.accountType = accountType;
		result.benefits = benefits;
		result.premiumMembershipStartedAt = premiumMembershipStartedAt;
		result.premiumMembershipExpiresAt = premiumMembershipExpiresAt;
		result.isRecurring = isRecurring;
		result.isCanceled = isCanceled;
		return result;
	}
	catch(Exception e)
	{
		AmfObject.chainDump(logger, response);
		throw new GetUserBenefitsCallException(GetUserBenefitsCallErrorCode.InvalidResponse, e);
	}
}


/**
 * Invoke the gateway call synchronously.
 *
 * @param userName_ the userName whom we are making a call about
 * @param sessionId_ his/her sessionId
 * @return the call's result interpreted to {@link UserBenefitsResult}.
 * @throws GetUserBenefitsCallException if an error occurs during the call or the parsing of the response.
 */
public final UserBenefitsResult fetchBenefits(final String userName_, final String sessionId_) throws GetUserBenefitsCallException
{
	// Runs on the calling thread. Transport failures surface as HttpError, and everything after a
	// response arrives goes through parseResponse.
	final AmfObject params = buildParams(userName_, sessionId_);
	final AmfObject response;
	try
	{
		response = callRGWSecure("Purchase.getUserBenefits", params);
	}
	catch(GatewayException e)
	{
		throw new GetUserBenefitsCallException(GetUserBenefitsCallErrorCode.HttpError, e);
	}

	return parseResponse(response);
}


/**
 * With no executor, the callback runs inline on the gateway's delivering thread; otherwise it is
 * posted to the executor.
 */
private void deliverResult(final UserBenefitsResult result)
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


private void deliverError(final GetUserBenefitsCallException error)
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
 * {@link #GetUserBenefitsCall(UserBenefitsCallback)}, or on the given executor's thread if created with
 * {@link #GetUserBenefitsCall(tv.velbedex.gateway.GetUserBenefitsCall.UserBenefitsCallback, java.util.concurrent.Executor)}.
 *
 * @param userName_ the userName whom we are making a call about
 * @param sessionId_ his/her sessionId
 */
public final void requestAsync(final String userName_, final String sessionId_)
{
	final AmfObject params = buildParams(userName_, sessionId_);
	callRGWSecure("Purchase.getUserBenefits", params, new OnGatewayResultListener()
	{
		@Override public void onGatewayResult(AmfObject response)
		{
			final UserBenefitsResult result;
			try
			{
				result = parseResponse(response);
			}
			catch(GetUserBenefitsCallException e)
			{
				deliverError(e);
				// The return keeps onResult from firing after onError and keeps result definitely
				// assigned.
				return;
			}

			deliverResult(result);
		}

		@Override public void onGatewayException(GatewayException e)
		{
			deliverError(new GetUserBenefitsCallException(GetUserBenefitsCallErrorCode.HttpError, e));
		}
	});
}


/**
 * Invoke the gateway call in the future domain.
 * Must be created with the default constructor ({@link #GetUserBenefitsCall}).
 *
 * @param userName_ the userName whom we are making a call about
 * @param sessionId_ his/her sessionId
 * @return a future representing pending completion of the task,
 *         which results in {@link UserBenefitsResult}.
 */
public final ListenableFuture<UserBenefitsResult> fetchFuture(final String userName_, final String sessionId_)
{
	// Both fields must still be null, so this requires the no-argument constructor. The callback
	// installed below makes a second fetchFuture on the same object fail here.
	Preconditions.checkState(callback == null);
	Preconditions.checkState(executor == null);

	final SettableFuture<UserBenefitsResult> future = SettableFuture.create();

	// This is assigned before requestAsync so delivery always finds it. With no executor, the
	// future completes on the delivering thread.
	callback = new UserBenefitsCallback()
	{
		@Override public void onResult(UserBenefitsResult result)
		{
			future.set(result);
		}

		@Override public void onError(GetUserBenefitsCallException error)
		{
			future.setException(error);
		}
	};

	requestAsync(userName_, sessionId_);

	return future;
}


public static final class GetUserBenefitsCallException extends GatewayCallException
{
	private final GetUserBenefitsCallErrorCode errorCode;
	private final GetUserBenefitsCallMessageToken messageToken;

	/**
	 * Create a call exception with the given error code and message token.
	 */
	public GetUserBenefitsCallException(GetUserBenefitsCallErrorCode errorCode_, AmfObject errorTokens_, GetUserBenefitsCallMessageToken messageToken_)
	{
		super(errorTokens_);
		errorCode = errorCode_;
		messageToken = messageToken_;
	}


	/**
	 * Create a call exception with the given error code and a generic message.
	 */
	public GetUserBenefitsCallException(GetUserBenefitsCallErrorCode errorCode_)
	{
		errorCode = errorCode_;
		messageToken = null;
	}


	/**
	 * Create a call exception with the given error code and a message derived from the given {@link Exception}.
	 */
	public GetUserBenefitsCallException(GetUserBenefitsCallErrorCode errorCode_, Exception cause_)
	{
		super(cause_);
		errorCode = errorCode_;
		messageToken = null;
	}


	/**
	 * Returns error code.
	 * Informative error code, can be used for filtering for exceptions.
	 */
	public final GetUserBenefitsCallErrorCode getErrorCode()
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
public static enum GetUserBenefitsCallErrorCode
{
	InvalidRequest, HttpError, Unsuccessful, InvalidResponse
}

public static enum GetUserBenefitsCallMessageToken
{
}

}
