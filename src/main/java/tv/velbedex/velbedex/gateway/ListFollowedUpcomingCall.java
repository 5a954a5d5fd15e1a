/*
 * Sends page, limit, userName and sessionId, plus a locale, to the gateway and maps each entry of
 * the reply's upcoming array onto an UpcomingEvent. The blocking call and callAsync share
 * createParams and parseResponse, so they report the same error codes. callAsyncF reuses callAsync
 * through a listener that completes a SettableFuture. Several reply keys are stored under
 * differently named UpcomingEvent fields, so the mapping in parseResponse is the only place that
 * ties the two together.
 */
package tv.velbedex.velbedex.gateway;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import tv.velbedex.library.player.impl.GWUtil;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.gateway.OnGatewayResultListener;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.rtmp.AmfValue;
import tv.velbedex.library.player.impl.util.ULog;

/**
 * Gateway call for Velbedex.listFollowedUpcoming. It returns one page of upcoming events plus a
 * total, and can be used blocking (call), with a listener (callAsync) or as a future (callAsyncF).
 */
public final class ListFollowedUpcomingCall extends GatewayCall
{
	private static final String TAG = "ListFollowedUpcomingCall";
	
	/**
	 * Must be non-null before callAsync runs, either from a constructor or installed by
	 * callAsyncF. Once callAsyncF sets it, it is never cleared, so that method works once per
	 * instance.
	 */
	private ListFollowedUpcomingCallResultListener listener;
	/**
	 * When null, callbacks run on the gateway's delivering thread; otherwise each one is posted to
	 * this executor.
	 */
	private Executor executor;
	
	/**
	 * For each gateway reply, callAsync invokes exactly one of these two methods.
	 */
	public static interface ListFollowedUpcomingCallResultListener
	{ 
		void onListFollowedUpcomingCallResult(ListFollowedUpcomingCallResult result);
		void onListFollowedUpcomingCallException(ListFollowedUpcomingCallException exception);
	}
	
	/**
	 * Leaves listener and executor null, which callAsyncF requires.
	 */
	public ListFollowedUpcomingCall()
	{
		this(null, null);
	}
	
	public ListFollowedUpcomingCall(ListFollowedUpcomingCallResultListener listener)
	{
		this(listener, null);
	}
	
	public ListFollowedUpcomingCall(ListFollowedUpcomingCallResultListener listener, Executor executor)
	{
		this.listener = listener;
		this.executor = executor;
	}
	
	/**
	 * page and limit are widened to AMF numbers, so page 0 with limit 10 is sent as 0.0 and 10.0.
	 * When the inherited locale field is null, GWUtil.getFixedupLocale() supplies the value;
	 * otherwise that field is passed through GWUtil.fixupLocale.
	 */
	private AmfObject createParams(
			int page,
			int limit,
			String userName,
			String sessionId)
	{
		ULog.v(TAG, " --- Creating request data...");
		
		AmfObject params = createDefaultParams();
		
		// locale
		params.chainString("locale", (locale == null) ? GWUtil.getFixedupLocale().toString() : GWUtil.fixupLocale(locale).toString());
		
		// page
		params.chainDouble("page", page);
		
		// limit
		params.chainDouble("limit", limit);
		
		// userName
		params.chainString("userName", userName);
		
		// sessionId
		params.chainString("sessionId", sessionId);
		
		return params;
	}
	
	/**
	 * Throws Unsuccessful unless success is present, of type BOOL and true. This check is outside the
	 * try, so that code is kept.
	 */
	private static ListFollowedUpcomingCallResult parseResponse(AmfObject response) throws ListFollowedUpcomingCallException
	{
		// A reply with no success key fails this null test and is reported as Unsuccessful, not
		// InvalidResponse.
		AmfObject obj = response.chainExtract("success");
		
		// if amf object is not found or the value is not true, then throw an exception
		if(obj == null || (obj.type != AmfValue.BOOL || obj.boolValue != true))
		{
			throw new ListFollowedUpcomingCallException(ListFollowedUpcomingCallErrorCode.Unsuccessful);
		}
		
		try
		{
			ListFollowedUpcomingCallResult result = new ListFollowedUpcomingCallResult();
			double total;
			ArrayList<UpcomingEvent> upcoming;
			// Unlike the channels call, total is read before the list, so a reply whose total
			// cannot be read fails before any event is parsed.
			total = response.chainExtract("total").doubleValue();
			{
				// A fresh list is built on each parse, so an empty upcoming array gives an empty
				// list rather than null.
				ArrayList<UpcomingEvent> l = new ArrayList<UpcomingEvent>();
				AmfObject array = response.chainExtract("upcoming");
				for(int i = 0, size = array.chainValue.size();i < size;++i)
				{
					// Elements are read by index i from 0 to size-1, so events keep the reply's
					// order.
					AmfObject stringObj = array.chainExtract(i);
					UpcomingEvent item = new UpcomingEvent();
					item.channelId = stringObj.chainExtract("channelId").stringValue();
					// The reply key channelIsFeatured is stored in isFeatured, and channelPicture
					// is stored in thumbnailUrl two lines below; the remaining keys match their
					// field names.
					item.isFeatured = stringObj.chainExtract("channelIsFeatured").boolValue();
					item.channelIsLive = stringObj.chainExtract("channelIsLive").boolValue();
					item.thumbnailUrl = stringObj.chainExtract("channelPicture").stringValue();
					item.channelTitle = stringObj.chainExtract("channelTitle").stringValue();
					item.channelUrl = stringObj.chainExtract("channelUrl").stringValue();
					item.eventDescription = stringObj.chainExtract("eventDescription").stringValue();
					// eventFollower, eventLength and eventStartPst are kept as the strings read
					// here, with no numeric or date conversion.
					item.eventFollower = stringObj.chainExtract("eventFollower").stringValue();
					item.eventId = stringObj.chainExtract("eventId").stringValue();
					item.eventIsFeatured = stringObj.chainExtract("eventIsFeatured").boolValue();
					item.eventLength = stringObj.chainExtract("eventLength").stringValue();
					item.eventStartPst = stringObj.chainExtract("eventStartPst").stringValue();
					item.eventTitle = stringObj.chainExtract("eventTitle").stringValue();
					item.userFullname = stringObj.chainExtract("userFullname").stringValue();
					item.userId = stringObj.chainExtract("userId").stringValue();
					// Every field on an element is read with chainExtract(...).value(), so a throw
					// from any one of them, on any element, discards the whole list as
					// InvalidResponse.
					item.userName = stringObj.chainExtract("userName").stringValue();
					
					l.add(item);
				}
				upcoming = l;
			}
			// The result is filled only after both total and the full list have been read, so a
			// failed parse never leaves a partly filled result.
			result.total = total;
			result.upcoming = upcoming;
			return result;
		}
		catch(Exception e)
		{
			throw new ListFollowedUpcomingCallException(ListFollowedUpcomingCallErrorCode.InvalidResponse, e);
		}
	}
	
	/**
	 * Blocks for the full round trip and ignores listener and executor, so any constructor works.
	 */
	public ListFollowedUpcomingCallResult call(
			int page,
			int limit,
			String userName,
			String sessionId) throws ListFollowedUpcomingCallException
	{
		// create the request data...
		AmfObject params = createParams(page, limit, userName, sessionId);
		
		// call the gateway
		ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);
		AmfObject response;
		try
		{
			response = call(GATEWAY_URL_RGW, "Velbedex.listFollowedUpcoming", params);
		}
		catch(GatewayException e)
		{
			// Only transport failures are wrapped here; parse errors keep the codes that
			// parseResponse gave them.
			throw new ListFollowedUpcomingCallException(ListFollowedUpcomingCallErrorCode.HttpError, e);
		}
		
		// parse the response
		return parseResponse(response);
	}
	
	/**
	 * The result is captured as final so the Runnable can deliver it later on the executor's
	 * thread.
	 */
	private void resultCallback(final ListFollowedUpcomingCallResult result)
	{
		if(executor == null)
		{
			listener.onListFollowedUpcomingCallResult(result);
		}
		else
		{
			executor.execute(
				new Runnable()
				{
					@Override
					public void run()
					{
						listener.onListFollowedUpcomingCallResult(result);
					}
				}
					);
		}
	}
	
	/**
	 * Mirrors resultCallback: it calls the listener directly when executor is null and otherwise
	 * posts the call to the executor.
	 */
	private void exceptionCallback(final ListFollowedUpcomingCallException exception)
	{
		if(executor == null)
		{
			listener.onListFollowedUpcomingCallException(exception);
		}
		else
		{
			executor.execute(
				new Runnable()
				{
					@Override
					public void run()
					{
						listener.onListFollowedUpcomingCallException(exception);
					}
				}
					);
		}
	}
	
	/**
	 * Returns at once; the outcome is delivered only through the listener and is never thrown.
	 */
	public void callAsync(
			int page,
			int limit,
			String userName,
			String sessionId)
	{
		// create the request data...
		AmfObject params = createParams(page, limit, userName, sessionId);
		
		// call the gateway
		ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);
		// parseResponse runs on the thread that delivers this gateway callback; only the listener
		// call is moved to the executor.
		call(GATEWAY_URL_RGW, "Velbedex.listFollowedUpcoming", params, new OnGatewayResultListener()
			{
				@Override
				public void onGatewayResult(AmfObject response)
				{
					// parse the response
					final ListFollowedUpcomingCallResult result;
					try
					{
						result = parseResponse(response);
					}
					catch(ListFollowedUpcomingCallException e)
					{
						exceptionCallback(e);
						return;
					}
					
					resultCallback(result);
				}
				@Override
				public void onGatewayException(GatewayException exception)
				{
					// Uses the same HttpError mapping as the blocking call.
					exceptionCallback(new ListFollowedUpcomingCallException(ListFollowedUpcomingCallErrorCode.HttpError, exception));
				}
			}
				);
	}
	 
	/**
	 * checkState throws IllegalStateException unless both listener and executor are still null.
	 * The future is then completed on the gateway's delivering thread, and a failure surfaces from
	 * get() as an ExecutionException that wraps the ListFollowedUpcomingCallException.
	 */
	public ListenableFuture<ListFollowedUpcomingCallResult> callAsyncF(
			int page,
			int limit,
			String userName,
			String sessionId)
	{
		Preconditions.checkState(listener == null);
		Preconditions.checkState(executor == null);
		
		// prepare the output future
		final SettableFuture<ListFollowedUpcomingCallResult> future = SettableFuture.create();
		listener = new ListFollowedUpcomingCallResultListener()
		{
			@Override
			public void onListFollowedUpcomingCallResult(ListFollowedUpcomingCallResult response)
			{
				future.set(response);
			}
			
			@Override
			public void onListFollowedUpcomingCallException(ListFollowedUpcomingCallException exception)
			{
				future.setException(exception);
			}
		};
		
		// call asynchronously
		callAsync(page, limit, userName, sessionId);
		
		return future;
	}
	
	/**
	 * Read through getErrorCode() to tell transport, success-flag and reply-format failures apart.
	 */
	public static enum ListFollowedUpcomingCallErrorCode
	{
		InvalidRequest,
		HttpError,
		Unsuccessful,
		InvalidResponse
	}
	
	/**
	 * Pairs an error code with the cause kept by the GatewayCallException superclass: none, a Java
	 * exception, or an AMF errors object.
	 */
	public static final class ListFollowedUpcomingCallException extends GatewayCallException
	{
		private final ListFollowedUpcomingCallErrorCode errorCode;
		
		public ListFollowedUpcomingCallException(ListFollowedUpcomingCallErrorCode errorCode)
		{
			this.errorCode = errorCode;
		}
		
		public ListFollowedUpcomingCallException(ListFollowedUpcomingCallErrorCode errorCode,
				Exception cause)
		{
			super(cause);
			this.errorCode = errorCode;
		}
		
		public ListFollowedUpcomingCallException(ListFollowedUpcomingCallErrorCode errorCode,
				AmfObject amfErrors)
		{
			super(amfErrors);
			this.errorCode = errorCode;
		}
		
		public ListFollowedUpcomingCallErrorCode getErrorCode()
		{
			return errorCode;
		}
	}
	
	/**
	 * total is copied from the reply rather than derived from upcoming.size(); upcoming is in
	 * reply order and is non-null after a successful parse.
	 */
	public static final class ListFollowedUpcomingCallResult
	{
		public double total;
		public ArrayList<UpcomingEvent> upcoming;
	}
}
