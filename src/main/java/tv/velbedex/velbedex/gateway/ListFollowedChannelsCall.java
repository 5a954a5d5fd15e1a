/*
 * Sends page, limit, userName and sessionId, plus a locale, to the gateway and converts the
 * reply's channels array into BroadcasterChannel objects. createParams and parseResponse are
 * shared by the blocking and listener paths. callAsyncF reuses callAsync by installing a listener
 * that completes a SettableFuture. Failures are sorted into HttpError for transport errors,
 * Unsuccessful for a missing or false success flag, and InvalidResponse for anything that throws
 * while reading channels or total. The listener and executor fields are per-instance state that is
 * read only when results are delivered.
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
 * Gateway call for Velbedex.listFollowedChannels. It returns one page of followed channels plus a
 * total, and can be used blocking (call), with a listener (callAsync) or as a future (callAsyncF).
 */
public final class ListFollowedChannelsCall extends GatewayCall
{
	private static final String TAG = "ListFollowedChannelsCall";
	
	/**
	 * Must be set before callAsync runs, either by a constructor or by callAsyncF. callAsyncF sets
	 * it and nothing clears it, so that method can succeed only once per instance.
	 */
	private ListFollowedChannelsCallResultListener listener;
	/**
	 * When null, listener methods run on the thread that delivers the gateway result; otherwise
	 * each one is posted to this executor as a Runnable.
	 */
	private Executor executor;
	
	/**
	 * For each gateway reply, callAsync invokes exactly one of these two methods.
	 */
	public static interface ListFollowedChannelsCallResultListener
	{ 
		void onListFollowedChannelsCallResult(ListFollowedChannelsCallResult result);
		void onListFollowedChannelsCallException(ListFollowedChannelsCallException exception);
	}
	
	/**
	 * Leaves listener and executor null, the state callAsyncF checks for; the blocking call needs
	 * neither.
	 */
	public ListFollowedChannelsCall()
	{
		this(null, null);
	}
	
	public ListFollowedChannelsCall(ListFollowedChannelsCallResultListener listener)
	{
		this(listener, null);
	}
	
	public ListFollowedChannelsCall(ListFollowedChannelsCallResultListener listener, Executor executor)
	{
		this.listener = listener;
		this.executor = executor;
	}
	
	/**
	 * page and limit are sent as AMF numbers through chainDouble, so page 2 with limit 20 goes out
	 * as 2.0 and 20.0. When the inherited locale field is null, GWUtil.getFixedupLocale() supplies
	 * the value; otherwise that field is passed through GWUtil.fixupLocale.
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
	private static ListFollowedChannelsCallResult parseResponse(AmfObject response) throws ListFollowedChannelsCallException
	{
		// The null test makes a reply without a success key Unsuccessful rather than
		// InvalidResponse.
		AmfObject obj = response.chainExtract("success");
		
		// if amf object is not found or the value is not true, then throw an exception
		if(obj == null || (obj.type != AmfValue.BOOL || obj.boolValue != true))
		{
			throw new ListFollowedChannelsCallException(ListFollowedChannelsCallErrorCode.Unsuccessful);
		}
		
		try
		{
			ListFollowedChannelsCallResult result = new ListFollowedChannelsCallResult();
			// The result fields are assigned only after the whole list and total have been read,
			// so a throw part-way never yields a partly filled result.
			ArrayList<BroadcasterChannel> channels;
			double total;
			{
				// Each parse builds a fresh list, so an empty channels array gives an empty list,
				// not null. If reading channels or its chainValue size throws, the whole parse
				// becomes InvalidResponse.
				ArrayList<BroadcasterChannel> l = new ArrayList<BroadcasterChannel>();
				AmfObject array = response.chainExtract("channels");
				for(int i = 0, size = array.chainValue.size();i < size;++i)
				{
					// Elements are taken by index i from 0 to size-1, so the list keeps the
					// reply's order.
					AmfObject stringObj = array.chainExtract(i);
					BroadcasterChannel item = new BroadcasterChannel();
					// Some fields are read with chainExtract(...).stringValue() or boolValue(),
					// others with chainExtractString or chainExtractDouble. A throw from any of
					// them, on any element, discards the whole page as InvalidResponse instead of
					// skipping that channel.
					item.channelId = stringObj.chainExtract("channelId").stringValue();
					item.channelTitle = stringObj.chainExtract("channelTitle").stringValue();
					item.broadcasterName = stringObj.chainExtract("broadcasterName").stringValue();
					item.viewerNumber = stringObj.chainExtractString("viewerNumber");
					// crowdSize is read as a double through chainExtractDouble, unlike
					// viewerNumber, which is read as a string.
					item.crowdSize = stringObj.chainExtractDouble("crowdSize");
					item.thumbnailUrl = stringObj.chainExtract("thumbnailUrl").stringValue();
					item.status = stringObj.chainExtract("status").stringValue();
					item.statusOfChat = stringObj.chainExtract("statusOfChat").stringValue();
					item.streamId = stringObj.chainExtractString("streamId");
					item.liveHttpUrl = stringObj.chainExtractString("liveHttpUrl");
					item.smoothStreamingUrl = stringObj.chainExtractString("smoothStreamingUrl");
					item.textOnlyDescription = stringObj.chainExtract("textOnlyDescription").stringValue();
					item.startDate = stringObj.chainExtractString("startDate");
					item.tagline = stringObj.chainExtract("tagline").stringValue();
					item.isFeatured = stringObj.chainExtract("isFeatured").boolValue();
					item.isGeoLocked = stringObj.chainExtract("isGeoLocked").boolValue();
					
					l.add(item);
				}
				channels = l;
			}
			// total is read only after the channels list has been built, and it is taken from the
			// reply, not computed from the number of channels on this page.
			total = response.chainExtract("total").doubleValue();
			result.channels = channels;
			result.total = total;
			return result;
		}
		catch(Exception e)
		{
			throw new ListFollowedChannelsCallException(ListFollowedChannelsCallErrorCode.InvalidResponse, e);
		}
	}
	
	/**
	 * Blocks for the full round trip and does not use listener or executor, so it works with any
	 * constructor.
	 */
	public ListFollowedChannelsCallResult call(
			int page,
			int limit,
			String userName,
			String sessionId) throws ListFollowedChannelsCallException
	{
		// create the request data...
		AmfObject params = createParams(page, limit, userName, sessionId);
		
		// call the gateway
		ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);
		AmfObject response;
		try
		{
			response = call(GATEWAY_URL_RGW, "Velbedex.listFollowedChannels", params);
		}
		catch(GatewayException e)
		{
			// Only transport failures are wrapped here; Unsuccessful and InvalidResponse come out
			// of parseResponse unchanged.
			throw new ListFollowedChannelsCallException(ListFollowedChannelsCallErrorCode.HttpError, e);
		}
		
		// parse the response
		return parseResponse(response);
	}
	
	/**
	 * result is captured as final so the Runnable can hand it to the listener later on the
	 * executor's thread.
	 */
	private void resultCallback(final ListFollowedChannelsCallResult result)
	{
		if(executor == null)
		{
			listener.onListFollowedChannelsCallResult(result);
		}
		else
		{
			executor.execute(
				new Runnable()
				{
					@Override
					public void run()
					{
						listener.onListFollowedChannelsCallResult(result);
					}
				}
					);
		}
	}
	
	/**
	 * Mirrors resultCallback: it calls the listener directly when executor is null and otherwise
	 * posts the call to the executor.
	 */
	private void exceptionCallback(final ListFollowedChannelsCallException exception)
	{
		if(executor == null)
		{
			listener.onListFollowedChannelsCallException(exception);
		}
		else
		{
			executor.execute(
				new Runnable()
				{
					@Override
					public void run()
					{
						listener.onListFollowedChannelsCallException(exception);
					}
				}
					);
		}
	}
	
	/**
	 * Returns at once; the outcome is delivered only through the listener and is never thrown to
	 * the caller.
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
		// parseResponse runs inside this gateway callback, on the thread that delivers it; only
		// the listener invocation moves to the executor.
		call(GATEWAY_URL_RGW, "Velbedex.listFollowedChannels", params, new OnGatewayResultListener()
			{
				@Override
				public void onGatewayResult(AmfObject response)
				{
					// parse the response
					final ListFollowedChannelsCallResult result;
					try
					{
						result = parseResponse(response);
					}
					catch(ListFollowedChannelsCallException e)
					{
						exceptionCallback(e);
						return;
					}
					
					resultCallback(result);
				}
				@Override
				public void onGatewayException(GatewayException exception)
				{
					// Uses the same HttpError mapping as the blocking call, so listeners see
					// transport failures the same way.
					exceptionCallback(new ListFollowedChannelsCallException(ListFollowedChannelsCallErrorCode.HttpError, exception));
				}
			}
				);
	}
	 
	/**
	 * checkState throws IllegalStateException unless the instance came from the no-argument
	 * constructor. With executor null, the future is completed on the gateway's delivering thread,
	 * and a failure surfaces from get() as an ExecutionException that wraps the
	 * ListFollowedChannelsCallException.
	 */
	public ListenableFuture<ListFollowedChannelsCallResult> callAsyncF(
			int page,
			int limit,
			String userName,
			String sessionId)
	{
		Preconditions.checkState(listener == null);
		Preconditions.checkState(executor == null);
		
		// prepare the output future
		final SettableFuture<ListFollowedChannelsCallResult> future = SettableFuture.create();
		listener = new ListFollowedChannelsCallResultListener()
		{
			@Override
			public void onListFollowedChannelsCallResult(ListFollowedChannelsCallResult response)
			{
				future.set(response);
			}
			
			@Override
			public void onListFollowedChannelsCallException(ListFollowedChannelsCallException exception)
			{
				future.setException(exception);
			}
		};
		
		// call asynchronously
		callAsync(page, limit, userName, sessionId);
		
		return future;
	}
	
	/**
	 * Callers read this through getErrorCode() to tell transport, success-flag and reply-format
	 * failures apart.
	 */
	public static enum ListFollowedChannelsCallErrorCode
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
	public static final class ListFollowedChannelsCallException extends GatewayCallException
	{
		private final ListFollowedChannelsCallErrorCode errorCode;
		
		public ListFollowedChannelsCallException(ListFollowedChannelsCallErrorCode errorCode)
		{
			this.errorCode = errorCode;
		}
		
		public ListFollowedChannelsCallException(ListFollowedChannelsCallErrorCode errorCode,
				Exception cause)
		{
			super(cause);
			this.errorCode = errorCode;
		}
		
		public ListFollowedChannelsCallException(ListFollowedChannelsCallErrorCode errorCode,
				AmfObject amfErrors)
		{
			super(amfErrors);
			this.errorCode = errorCode;
		}
		
		public ListFollowedChannelsCallErrorCode getErrorCode()
		{
			return errorCode;
		}
	}
	
	/**
	 * channels is in reply order and is never null after a successful parse; total is copied from
	 * the reply's total key.
	 */
	public static final class ListFollowedChannelsCallResult
	{
		public ArrayList<BroadcasterChannel> channels;
		public double total;
	}
}
