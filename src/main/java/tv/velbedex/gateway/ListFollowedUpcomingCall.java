/*
 * Sends the "Velbedex.listFollowedUpcoming" gateway request for a user and session, paged by page
 * and limit, and turns the AMF reply into a FollowedUpcomingResult. The result holds the reply's
 * total and a list of UpcomingEvent entries. fetch blocks and throws on failure. fetchAsync parses
 * the reply in a gateway listener and passes the outcome to the Callback through deliverResult or
 * deliverError, optionally on the Executor. fetchFuture installs a Callback that completes a
 * future and then calls fetchAsync, so all three paths share buildParams and parseResponse and
 * their error codes.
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
 * One "Velbedex.listFollowedUpcoming" gateway request for the given user and session, paged by page
 * and limit. It offers the same blocking, callback and future variants.
 */
public final class ListFollowedUpcomingCall extends GatewayBase
{
    private static final Logger log = LoggerFactory.getLogger(ListFollowedUpcomingCall.class);
    
    // Get the upcoming events list of followed channels.
    //
    // Can throw the following exceptions:
    //
    //   * ListFollowedUpcomingCallException with error codes:
    //       * HttpError
    //       * Unsuccessful
    //       * InvalidResponse
    //
    public final static class ListFollowedUpcomingCallException extends GatewayCallException
    {
        /**
         * Set by every constructor and appended by toString, so an exception built with
         * InvalidResponse prints as its parent's text followed by ": InvalidResponse".
         */
        private final ListFollowedUpcomingCallErrorCode errorCode;
        private final ListFollowedUpcomingCallMessageToken messageToken;
        
        public ListFollowedUpcomingCallException(ListFollowedUpcomingCallErrorCode errorCode)
        {
            this.errorCode = errorCode;
            this.messageToken = null;
        }
    
        public ListFollowedUpcomingCallException(ListFollowedUpcomingCallErrorCode errorCode, Exception cause)
        {
            super(cause);
            this.errorCode = errorCode;
            this.messageToken = null;
        }
        
        /**
         * Used when the gateway reported an error. parseResponse passes the reply's errorTokens
         * object to the parent class and a null token.
         */
        public ListFollowedUpcomingCallException(ListFollowedUpcomingCallErrorCode errorCode, AmfObject gwResponse, ListFollowedUpcomingCallMessageToken messageToken)
        {
            super(gwResponse);
            this.errorCode = errorCode;
            this.messageToken = messageToken;
        }
        
        public final ListFollowedUpcomingCallErrorCode getErrorCode()
        {
            return this.errorCode;
        }
    
        @Override
        public final String toString()
        {
            return String.format("%s: %s", super.toString(), this.errorCode);
        }
    }
    
    public static enum ListFollowedUpcomingCallErrorCode
    {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse,
    }
    
    public static enum ListFollowedUpcomingCallMessageToken
    {
        ;
    }
    
    /**
     * Both fields are assigned only after the whole reply has parsed. total comes from the reply's
     * "total" field and is not derived from the size of upcoming.
     */
    public static final class FollowedUpcomingResult
    {
        public double total;
        public java.util.List<UpcomingEvent> upcoming;

        @Override
        public final String toString()
        {
            return MoreObjects.toStringHelper(this)
                .add("total", this.total)
                .add("upcoming", this.upcoming)
                .toString();
        }
    }
    
    
    
    public interface Callback
    {
        void onSuccess(FollowedUpcomingResult result);
        void onError(ListFollowedUpcomingCallException exception);
    }
    
    /**
     * Replaced by fetchFuture, so it is not final. fetchAsync needs it set, because the deliver
     * methods call it without a null check.
     */
    private Callback callback;
    private Executor executor;
    
    public ListFollowedUpcomingCall()
    {
        this(null, null);
    }
    
    public ListFollowedUpcomingCall(Callback callback)
    {
        this(callback, null);
    }
    
    /**
     * A null executor means the callback runs inline on the thread that invokes the gateway
     * listener.
     */
    public ListFollowedUpcomingCall(Callback callback, Executor executor)
    {
        this.callback = callback;
        this.executor = executor;
    }
    
    /**
     * page and limit travel as AMF numbers through chainDouble, so limit 20 is sent as 20.0.
     * userName and sessionId are passed as given, without checks here.
     */
    private AmfObject buildParams(int page, int limit, String userName, String sessionId)
    {
        final AmfObject params = createDefaultParams();
        
        params.chainString("locale", GWUtil.getFixedupLocale().toString());
        
        params.chainDouble("page", page);
        
        params.chainDouble("limit", limit);
        
        params.chainString("userName", userName);
        
        params.chainString("sessionId", sessionId);
        
        return params;
    }
    
    /**
     * Checks run in a fixed order. An "error" field is checked first, then "success" must be a
     * boolean true, and only then are total and the event list read.
     */
    private static FollowedUpcomingResult parseResponse(AmfObject response) throws ListFollowedUpcomingCallException
    {
        final AmfObject responseError = response.chainExtract("error");
        
        if(responseError != null)
        {
            final AmfObject errorTokens = response.chainExtract("errorTokens");
            final String errorCode = responseError.chainExtractString("code");
            
            // No gateway error code is mapped to a specific error code here. Any code is logged as
            // unknown and reported as InvalidResponse with the errorTokens object.
            log.warn("Unknown error code: {}", errorCode);
            
            throw new ListFollowedUpcomingCallException(ListFollowedUpcomingCallErrorCode.InvalidResponse, errorTokens, null);
        }
        
        final AmfObject responseSuccess = response.chainExtract("success");
        
        // A success field that is absent or not boolean is logged and treated like false, giving
        // Unsuccessful.
        final boolean hasSuccessField = (responseSuccess != null && responseSuccess.type == AmfValue.BOOL);
        
        if(! hasSuccessField || ! responseSuccess.boolValue)
        {
            if(!hasSuccessField)
            {
                log.error("GW response has no \"success\" field: {}", response);
            }
            
            throw new ListFollowedUpcomingCallException(ListFollowedUpcomingCallErrorCode.Unsuccessful);
        }
        
        // Any exception in this block, such as dereferencing a null extract, is caught below. The
        // reply is dumped to the log and InvalidResponse wraps the cause, so no partly filled
        // result is returned.
        try
        {
            final FollowedUpcomingResult result = new FollowedUpcomingResult();
            {
                // Read before the list, so a failure here stops parsing before any event is read.
                final double total = response.chainExtract("total").doubleValue();
                
                final java.util.List<UpcomingEvent> upcoming = new java.util.ArrayList<UpcomingEvent>();
                {
                    final AmfObject upcomingList = response.chainExtract("upcoming");
                    
                    // Events are read by index in reply order, and the count is taken once before
                    // the loop.
                    for(int i = 0, n = upcomingList.chainValue.size(); i < n; ++i)
                    {
                        final AmfObject eventAmf = upcomingList.chainExtract(i);
                        
                        final UpcomingEvent _item = new UpcomingEvent();
                        {
        
                            _item.channelId = eventAmf.chainExtract("channelId").stringValue();
        
                            // Several reply keys land in fields with other names:
                            // channelIsFeatured fills isFeatured, channelPicture fills
                            // thumbnailUrl, and rawEventTitle fills eventTitle. Check both sides
                            // before renaming either.
                            _item.isFeatured = eventAmf.chainExtract("channelIsFeatured").boolValue();
        
                            _item.channelIsLive = eventAmf.chainExtract("channelIsLive").boolValue();
        
                            _item.thumbnailUrl = eventAmf.chainExtract("channelPicture").stringValue();
        
                            _item.channelTitle = eventAmf.chainExtract("channelTitle").stringValue();
        
                            _item.channelUrl = eventAmf.chainExtract("channelUrl").stringValue();
        
                            _item.eventDescription = eventAmf.chainExtract("eventDescription").stringValue();
        
                            _item.eventFollower = eventAmf.chainExtract("eventFollower").stringValue();
        
                            _item.eventId = eventAmf.chainExtract("eventId").stringValue();
        
                            _item.eventIsFeatured = eventAmf.chainExtract("eventIsFeatured").boolValue();
        
                            _item.eventLength = eventAmf.chainExtract("eventLength").stringValue();
        
                            _item.eventStartPst = eventAmf.chainExtract("eventStartPst").stringValue();
        
                            // The raw title key is read, and its string is stored unchanged in
                            // eventTitle.
                            _item.eventTitle = eventAmf.chainExtract("rawEventTitle").stringValue();
        
                            _item.userFullname = eventAmf.chainExtract("userFullname").stringValue();
        
                            _item.userId = eventAmf.chainExtract("userId").stringValue();
        
                            _item.userName = eventAmf.chainExtract("userName").stringValue();
        
                            _item.statusOfChat = eventAmf.chainExtract("statusOfChat").stringValue();
        
                            _item.statusOfSocialStream = eventAmf.chainExtract("statusOfSocialStream").stringValue();
        
                        }
                        
                        upcoming.add(_item);
                    }
                }
                
                result.total = total;
                result.upcoming = upcoming;
            }
            
            return result;
        }
        catch(Exception exception)
        {
            AmfObject.chainDump(log, response);
            
            throw new ListFollowedUpcomingCallException(ListFollowedUpcomingCallErrorCode.InvalidResponse, exception);
        }
    }
    
    /**
     * Blocks the calling thread. Gateway failures become HttpError, and a bad reply raises
     * Unsuccessful or InvalidResponse from parseResponse.
     */
    public final FollowedUpcomingResult fetch(int page, int limit, String userName, String sessionId) throws ListFollowedUpcomingCallException
    {
        final AmfObject params = buildParams(page, limit, userName, sessionId);
        
        final AmfObject response;

        try
        {
            response = callRGWSecure("Velbedex.listFollowedUpcoming", params);
        }
        catch(GatewayException httpError) {
            throw new ListFollowedUpcomingCallException(ListFollowedUpcomingCallErrorCode.HttpError, httpError);
        }
        
        return parseResponse(response);
    }
    
    /**
     * Calls the callback inline when no executor was given; otherwise wraps the call in a task for
     * the executor.
     */
    private void deliverResult(final FollowedUpcomingResult result)
    {
        if(executor == null)
        {
            callback.onSuccess(result);
        }
        else
        {
            executor.execute(new Runnable()
            {
                public void run()
                {
                    callback.onSuccess(result);
                }
            });
        }
    }
    
    /**
     * Mirrors deliverResult for failures, with the same choice between running inline and going
     * through the executor.
     */
    private void deliverError(final ListFollowedUpcomingCallException exception)
    {
        if(executor == null)
        {
            callback.onError(exception);
        }
        else
        {
            executor.execute(new Runnable()
            {
                public void run()
                {
                    callback.onError(exception);
                }
            });
        }
    }
    
    /**
     * Issues the request with a listener, and the outcome arrives through that listener. After a
     * failed parse the return stops deliverResult from also running.
     */
    public final void fetchAsync(int page, int limit, String userName, String sessionId)
    {
        final AmfObject params = buildParams(page, limit, userName, sessionId);
        
        callRGWSecure("Velbedex.listFollowedUpcoming", params, new OnGatewayResultListener()
        {
            public void onGatewayResult(AmfObject response)
            {
                final FollowedUpcomingResult result;

                try
                {
                    result = parseResponse(response);
                }
                catch(ListFollowedUpcomingCallException exception)
                {
                    deliverError(exception);
                    return;
                }
                
                deliverResult(result);
            }
            
            // Gateway failures are wrapped as HttpError, matching what fetch throws.
            public void onGatewayException(GatewayException gatewayException)
            {
                deliverError(new ListFollowedUpcomingCallException(ListFollowedUpcomingCallErrorCode.HttpError, gatewayException));
            }
        });
    }
    
    /**
     * Requires an instance built with no callback and no executor, and works once per instance,
     * because the callback it installs makes a second call fail the first state check. The future
     * is set from the listener's thread.
     */
    public final ListenableFuture<FollowedUpcomingResult> fetchFuture(int page, int limit, String userName, String sessionId)
    {
        Preconditions.checkState(this.callback == null);
        Preconditions.checkState(this.executor == null);
        
        final SettableFuture<FollowedUpcomingResult> future = SettableFuture.create();
        
        this.callback = new Callback()
        {
            public void onSuccess(FollowedUpcomingResult result)
            {
                future.set(result);
            }
            
            public void onError(ListFollowedUpcomingCallException exception)
            {
                future.setException(exception);
            }
        };
        
        fetchAsync(page, limit, userName, sessionId);
        
        return future;
    }
    
}
