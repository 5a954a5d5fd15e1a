/*
 * Sends the "Velbedex.listFollowedChannels" gateway request for a user and session, paged by page
 * and limit, and turns the AMF reply into a FollowedChannelsResult. The result holds a list of
 * BroadcasterChannel entries and the reply's total. fetch blocks and throws on failure. fetchAsync
 * sends the parsed outcome to the Callback through deliverResult or deliverError, on the Executor
 * when one was given. fetchFuture installs a Callback that completes a future before calling
 * fetchAsync, so all paths share buildParams and parseResponse and report the same error codes.
 */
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
import tv.velbedex.library.player.impl.rtmp.AmfValue;

/**
 * One "Velbedex.listFollowedChannels" gateway request for the given user and session, paged by page
 * and limit. It offers the same blocking, callback and future variants.
 */
public final class ListFollowedChannelsCall extends GatewayBase
{
    private static final Logger log = LoggerFactory.getLogger(ListFollowedChannelsCall.class);
    
    // Get the followed channels list.
    //
    // Can throw the following exceptions:
    //
    //   * ListFollowedChannelsCallException with error codes:
    //       * HttpError
    //       * Unsuccessful
    //       * InvalidResponse
    //
    public final static class ListFollowedChannelsCallException extends GatewayCallException
    {
        /**
         * Set by every constructor and appended by toString, so an exception built with
         * Unsuccessful prints as its parent's text followed by ": Unsuccessful".
         */
        private final ListFollowedChannelsCallErrorCode errorCode;
        private final ListFollowedChannelsCallMessageToken messageToken;
        
        public ListFollowedChannelsCallException(ListFollowedChannelsCallErrorCode errorCode)
        {
            this.errorCode = errorCode;
            this.messageToken = null;
        }
    
        public ListFollowedChannelsCallException(ListFollowedChannelsCallErrorCode errorCode, Exception cause)
        {
            super(cause);
            this.errorCode = errorCode;
            this.messageToken = null;
        }
        
        /**
         * Used when the gateway reported an error. parseResponse passes the reply's errorTokens
         * object to the parent class and a null token.
         */
        public ListFollowedChannelsCallException(ListFollowedChannelsCallErrorCode errorCode, AmfObject gwResponse, ListFollowedChannelsCallMessageToken messageToken)
        {
            super(gwResponse);
            this.errorCode = errorCode;
            this.messageToken = messageToken;
        }
        
        public final ListFollowedChannelsCallErrorCode getErrorCode()
        {
            return this.errorCode;
        }
    
        @Override
        public final String toString()
        {
            return String.format("%s: %s", super.toString(), this.errorCode);
        }
    }
    
    public static enum ListFollowedChannelsCallErrorCode
    {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse,
    }
    
    public static enum ListFollowedChannelsCallMessageToken
    {
        ;
    }
    
    /**
     * Both fields are assigned only after the whole reply has parsed. total is copied from the
     * reply's "total" field and is not computed from the size of the list.
     */
    public static final class FollowedChannelsResult
    {
        public List<BroadcasterChannel> channels;
        public double total;

        @Override
        public final String toString()
        {
            return MoreObjects.toStringHelper(this)
                .add("channels", this.channels)
                .add("total", this.total)
                .toString();
        }
    }
    
    
    
    public interface Callback
    {
        void onSuccess(FollowedChannelsResult result);
        void onError(ListFollowedChannelsCallException exception);
    }
    
    /**
     * Replaced by fetchFuture, so it is not final. It must be non-null before fetchAsync runs,
     * because the deliver methods call it without a check.
     */
    private Callback callback;
    private Executor executor;
    
    public ListFollowedChannelsCall()
    {
        this(null, null);
    }
    
    public ListFollowedChannelsCall(Callback callback)
    {
        this(callback, null);
    }
    
    /**
     * A null executor makes the callback run inline on the thread that invokes the gateway
     * listener.
     */
    public ListFollowedChannelsCall(Callback callback, Executor executor)
    {
        this.callback = callback;
        this.executor = executor;
    }
    
    /**
     * page and limit are sent as AMF numbers through chainDouble, so page 3 goes out as 3.0.
     * userName and sessionId are passed unchanged, with no check here.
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
     * boolean true, and only then are channels and total read.
     */
    private static FollowedChannelsResult parseResponse(AmfObject response) throws ListFollowedChannelsCallException
    {
        final AmfObject responseError = response.chainExtract("error");
        
        if(responseError != null)
        {
            final AmfObject errorTokens = response.chainExtract("errorTokens");
            final String errorCode = responseError.chainExtractString("code");
            
            // No gateway error code is mapped to a specific error code here. Every code is logged
            // as unknown and reported as InvalidResponse with the errorTokens object.
            log.warn("Unknown error code: {}", errorCode);
            
            throw new ListFollowedChannelsCallException(ListFollowedChannelsCallErrorCode.InvalidResponse, errorTokens, null);
        }
        
        final AmfObject responseSuccess = response.chainExtract("success");
        
        // A success field of another type counts as missing. It is logged, and like false it ends
        // in Unsuccessful.
        final boolean hasSuccessField = (responseSuccess != null && responseSuccess.type == AmfValue.BOOL);
        
        if(! hasSuccessField || ! responseSuccess.boolValue)
        {
            if(!hasSuccessField)
            {
                log.error("GW response has no \"success\" field: {}", response);
            }
            
            throw new ListFollowedChannelsCallException(ListFollowedChannelsCallErrorCode.Unsuccessful);
        }
        
        // Any exception while reading the list or total is caught below. The full reply is dumped
        // to the log and InvalidResponse wraps the cause, so callers never get a half-filled
        // result.
        try
        {
            final FollowedChannelsResult result = new FollowedChannelsResult();
            {
                final List<BroadcasterChannel> channels = new ArrayList<BroadcasterChannel>();
                {
                    final AmfObject channelsList = response.chainExtract("channels");
                    
                    // Entries are read by index in reply order, and the count is taken once before
                    // the loop.
                    for(int i = 0, n = channelsList.chainValue.size(); i < n; ++i)
                    {
                        final AmfObject channel = channelsList.chainExtract(i);
                        
                        final BroadcasterChannel _item = new BroadcasterChannel();
                        {
        
                            // Fields read with chainExtract(...).stringValue() dereference the
                            // extract directly, so a null there throws into the catch.
                            _item.channelId = channel.chainExtract("channelId").stringValue();
        
                            _item.channelTitle = channel.chainExtract("channelTitle").stringValue();
        
                            _item.broadcasterName = channel.chainExtract("broadcasterName").stringValue();
        
                            // viewerNumber, streamId, liveHttpUrl, smoothStreamingUrl and
                            // startDate go through chainExtractString, and crowdSize through
                            // chainExtractDouble, instead of the direct stringValue() form.
                            _item.viewerNumber = channel.chainExtractString("viewerNumber");
        
                            _item.crowdSize = channel.chainExtractDouble("crowdSize");
        
                            _item.thumbnailUrl = channel.chainExtract("thumbnailUrl").stringValue();
        
                            _item.status = channel.chainExtract("status").stringValue();
        
                            _item.statusOfChat = channel.chainExtract("statusOfChat").stringValue();
        
                            _item.statusOfSocialStream = channel.chainExtract("statusOfSocialStream").stringValue();
        
                            _item.streamId = channel.chainExtractString("streamId");
        
                            _item.liveHttpUrl = channel.chainExtractString("liveHttpUrl");
        
                            _item.smoothStreamingUrl = channel.chainExtractString("smoothStreamingUrl");
        
                            _item.textOnlyDescription = channel.chainExtract("textOnlyDescription").stringValue();
        
                            _item.startDate = channel.chainExtractString("startDate");
        
                            _item.tagline = channel.chainExtract("tagline").stringValue();
        
                            // isFeatured and isGeoLocked are read as booleans through the extract.
                            _item.isFeatured = channel.chainExtract("isFeatured").boolValue();
        
                            _item.isGeoLocked = channel.chainExtract("isGeoLocked").boolValue();
        
                        }
                        
                        channels.add(_item);
                    }
                }
                
                // Read after the list, so a failure here still discards every channel already
                // parsed.
                final double total = response.chainExtract("total").doubleValue();
                
                result.channels = channels;
                result.total = total;
            }
            
            return result;
        }
        catch(Exception exception)
        {
            AmfObject.chainDump(log, response);
            
            throw new ListFollowedChannelsCallException(ListFollowedChannelsCallErrorCode.InvalidResponse, exception);
        }
    }
    
    /**
     * Blocks the calling thread. Gateway failures become HttpError, and parseResponse raises
     * Unsuccessful or InvalidResponse for a bad reply.
     */
    public final FollowedChannelsResult fetch(int page, int limit, String userName, String sessionId) throws ListFollowedChannelsCallException
    {
        final AmfObject params = buildParams(page, limit, userName, sessionId);
        
        final AmfObject response;

        try
        {
            response = callRGWSecure("Velbedex.listFollowedChannels", params);
        }
        catch(GatewayException httpError) {
            throw new ListFollowedChannelsCallException(ListFollowedChannelsCallErrorCode.HttpError, httpError);
        }
        
        return parseResponse(response);
    }
    
    /**
     * Runs the callback inline when no executor was given; otherwise wraps the call in a task and
     * hands it to the executor.
     */
    private void deliverResult(final FollowedChannelsResult result)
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
    
    private void deliverError(final ListFollowedChannelsCallException exception)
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
     * failed parse the return keeps deliverResult from also running.
     */
    public final void fetchAsync(int page, int limit, String userName, String sessionId)
    {
        final AmfObject params = buildParams(page, limit, userName, sessionId);
        
        callRGWSecure("Velbedex.listFollowedChannels", params, new OnGatewayResultListener()
        {
            public void onGatewayResult(AmfObject response)
            {
                final FollowedChannelsResult result;

                try
                {
                    result = parseResponse(response);
                }
                catch(ListFollowedChannelsCallException exception)
                {
                    deliverError(exception);
                    return;
                }
                
                deliverResult(result);
            }
            
            // Gateway failures are wrapped as HttpError, matching what fetch throws.
            public void onGatewayException(GatewayException gatewayException)
            {
                deliverError(new ListFollowedChannelsCallException(ListFollowedChannelsCallErrorCode.HttpError, gatewayException));
            }
        });
    }
    
    /**
     * Needs an instance built with no callback and no executor. Because it then installs its own
     * callback, a second call on the same instance fails the first state check. The future takes
     * the result or the call's exception.
     */
    public final ListenableFuture<FollowedChannelsResult> fetchFuture(int page, int limit, String userName, String sessionId)
    {
        Preconditions.checkState(this.callback == null);
        Preconditions.checkState(this.executor == null);
        
        final SettableFuture<FollowedChannelsResult> future = SettableFuture.create();
        
        this.callback = new Callback()
        {
            public void onSuccess(FollowedChannelsResult result)
            {
                future.set(result);
            }
            
            public void onError(ListFollowedChannelsCallException exception)
            {
                future.setException(exception);
            }
        };
        
        fetchAsync(page, limit, userName, sessionId);
        
        return future;
    }
    
}
