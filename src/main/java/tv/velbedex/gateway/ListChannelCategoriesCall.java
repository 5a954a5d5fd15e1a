/*
 * Sends the "Velbedex.listChannelCategories" gateway request and turns the AMF reply into a
 * ChannelCategoriesResult. The only parameter added to the defaults is the current locale. fetch
 * runs the request on the calling thread and throws on failure. fetchAsync passes the reply to a
 * listener, which sends the outcome to the Callback through deliverResult or deliverError, on the
 * Executor when one was given. fetchFuture installs its own Callback that completes a future and
 * then calls fetchAsync, so all three paths share buildParams and parseResponse and report
 * failures with the same error codes.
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
 * One "Velbedex.listChannelCategories" gateway request, usable three ways: fetch blocks and throws,
 * fetchAsync reports through Callback, and fetchFuture completes a future.
 */
public final class ListChannelCategoriesCall extends GatewayBase
{
    private static final Logger log = LoggerFactory.getLogger(ListChannelCategoriesCall.class);
    
    // Get the channel categories list.
    //
    // Can throw the following exceptions:
    //
    //   * ListChannelCategoriesCallException with error codes:
    //       * HttpError
    //       * Unsuccessful
    //       * InvalidResponse
    //
    public final static class ListChannelCategoriesCallException extends GatewayCallException
    {
        /**
         * Set by every constructor. toString appends it, so an exception built with HttpError
         * prints as its parent's text followed by ": HttpError".
         */
        private final ListChannelCategoriesCallErrorCode errorCode;
        private final ListChannelCategoriesCallMessageToken messageToken;
        
        public ListChannelCategoriesCallException(ListChannelCategoriesCallErrorCode errorCode)
        {
            this.errorCode = errorCode;
            this.messageToken = null;
        }
    
        public ListChannelCategoriesCallException(ListChannelCategoriesCallErrorCode errorCode, Exception cause)
        {
            super(cause);
            this.errorCode = errorCode;
            this.messageToken = null;
        }
        
        /**
         * Used when the gateway itself reported an error. parseResponse passes the reply's
         * errorTokens object, which goes to the parent class, together with a null token.
         */
        public ListChannelCategoriesCallException(ListChannelCategoriesCallErrorCode errorCode, AmfObject gwResponse, ListChannelCategoriesCallMessageToken messageToken)
        {
            super(gwResponse);
            this.errorCode = errorCode;
            this.messageToken = messageToken;
        }
        
        public final ListChannelCategoriesCallErrorCode getErrorCode()
        {
            return this.errorCode;
        }
    
        @Override
        public final String toString()
        {
            return String.format("%s: %s", super.toString(), this.errorCode);
        }
    }
    
    public static enum ListChannelCategoriesCallErrorCode
    {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse,
    }
    
    public static enum ListChannelCategoriesCallMessageToken
    {
        ;
    }
    
    public static final class ChannelCategoriesResult
    {
        /**
         * Assigned only after every entry has parsed, in reply order. A reply whose categories
         * array is empty gives an empty list, not null.
         */
        public List<ChannelCategory> categories;

        @Override
        public final String toString()
        {
            return MoreObjects.toStringHelper(this)
                .add("categories", this.categories)
                .toString();
        }
    }
    
    
    
    /**
     * Receives the outcome of fetchAsync. With no executor the methods run on whatever thread
     * invokes the gateway listener; otherwise they run inside a task given to the executor.
     */
    public interface Callback
    {
        void onSuccess(ChannelCategoriesResult result);
        void onError(ListChannelCategoriesCallException exception);
    }
    
    /**
     * Not final because fetchFuture replaces it. fetchAsync needs it to be non-null, since the
     * deliver methods call it without a check.
     */
    private Callback callback;
    private Executor executor;
    
    public ListChannelCategoriesCall()
    {
        this(null, null);
    }
    
    public ListChannelCategoriesCall(Callback callback)
    {
        this(callback, null);
    }
    
    public ListChannelCategoriesCall(Callback callback, Executor executor)
    {
        this.callback = callback;
        this.executor = executor;
    }
    
    /**
     * Starts from the base class defaults and adds the locale string that GWUtil reports, which is
     * the only request-specific parameter.
     */
    private AmfObject buildParams()
    {
        final AmfObject params = createDefaultParams();
        
        params.chainString("locale", GWUtil.getFixedupLocale().toString());
        
        return params;
    }
    
    /**
     * Reads the reply in three stages. An "error" field is checked first, then "success" must be a
     * boolean true, and only then are the categories read.
     */
    private static ChannelCategoriesResult parseResponse(AmfObject response) throws ListChannelCategoriesCallException
    {
        final AmfObject responseError = response.chainExtract("error");
        
        if(responseError != null)
        {
            final AmfObject errorTokens = response.chainExtract("errorTokens");
            final String errorCode = responseError.chainExtractString("code");
            
            // No gateway error code is mapped to a specific error code here. Any code is logged as
            // unknown and reported as InvalidResponse, carrying the errorTokens object.
            log.warn("Unknown error code: {}", errorCode);
            
            throw new ListChannelCategoriesCallException(ListChannelCategoriesCallErrorCode.InvalidResponse, errorTokens, null);
        }
        
        final AmfObject responseSuccess = response.chainExtract("success");
        
        // A success field of any type other than boolean counts as missing. It is logged and, like
        // a false value, ends in Unsuccessful.
        final boolean hasSuccessField = (responseSuccess != null && responseSuccess.type == AmfValue.BOOL);
        
        if(! hasSuccessField || ! responseSuccess.boolValue)
        {
            if(!hasSuccessField)
            {
                log.error("GW response has no \"success\" field: {}", response);
            }
            
            throw new ListChannelCategoriesCallException(ListChannelCategoriesCallErrorCode.Unsuccessful);
        }
        
        // Any exception while reading entries, such as dereferencing a null extract, is caught
        // below. The whole reply is then dumped to the log and InvalidResponse wraps the cause, so
        // a partly filled result never escapes.
        try
        {
            final ChannelCategoriesResult result = new ChannelCategoriesResult();
            {
                final List<ChannelCategory> categories = new ArrayList<ChannelCategory>();
                {
                    final AmfObject categoriesList = response.chainExtract("categories");
                    
                    // The element count is read once and each element is addressed by index. Each
                    // entry must supply depth, name and urlid as strings.
                    for(int i = 0, n = categoriesList.chainValue.size(); i < n; ++i)
                    {
                        final AmfObject category = categoriesList.chainExtract(i);
                        
                        final ChannelCategory _item = new ChannelCategory();
                        {
        
                            _item.depth = category.chainExtract("depth").stringValue();
        
                            _item.name = category.chainExtract("name").stringValue();
        
                            _item.urlid = category.chainExtract("urlid").stringValue();
        
                        }
                        
                        categories.add(_item);
                    }
                }
                result.categories = categories;
            }
            
            return result;
        }
        catch(Exception exception)
        {
            AmfObject.chainDump(log, response);
            
            throw new ListChannelCategoriesCallException(ListChannelCategoriesCallErrorCode.InvalidResponse, exception);
        }
    }
    
    /**
     * Blocks the calling thread for the request. Gateway failures surface as HttpError, while
     * problems with the reply come from parseResponse with its own codes.
     */
    public final ChannelCategoriesResult fetch() throws ListChannelCategoriesCallException
    {
        final AmfObject params = buildParams();
        
        final AmfObject response;

        try
        {
            response = callRGWSecure("Velbedex.listChannelCategories", params);
        }
        catch(GatewayException httpError) {
            throw new ListChannelCategoriesCallException(ListChannelCategoriesCallErrorCode.HttpError, httpError);
        }
        
        return parseResponse(response);
    }
    
    /**
     * With no executor the callback runs inline on the thread that invoked the gateway listener;
     * otherwise the call is wrapped in a task and handed to the executor.
     */
    private void deliverResult(final ChannelCategoriesResult result)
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
    
    private void deliverError(final ListChannelCategoriesCallException exception)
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
     * Issues the request with a listener, so the outcome arrives through that listener rather than
     * a return value.
     */
    public final void fetchAsync()
    {
        final AmfObject params = buildParams();
        
        callRGWSecure("Velbedex.listChannelCategories", params, new OnGatewayResultListener()
        {
            public void onGatewayResult(AmfObject response)
            {
                final ChannelCategoriesResult result;

                try
                {
                    result = parseResponse(response);
                }
                catch(ListChannelCategoriesCallException exception)
                {
                    // The return keeps a failed parse from also reaching deliverResult.
                    deliverError(exception);
                    return;
                }
                
                deliverResult(result);
            }
            
            // Gateway failures reach the callback as HttpError, the same code fetch throws for
            // them.
            public void onGatewayException(GatewayException gatewayException)
            {
                deliverError(new ListChannelCategoriesCallException(ListChannelCategoriesCallErrorCode.HttpError, gatewayException));
            }
        });
    }
    
    /**
     * Works only on an instance built with no callback and no executor, and only once: it installs
     * its own callback, so a second call fails the first state check. The future is completed with
     * the result or failed with the call's exception, on the listener's thread.
     */
    public final ListenableFuture<ChannelCategoriesResult> fetchFuture()
    {
        Preconditions.checkState(this.callback == null);
        Preconditions.checkState(this.executor == null);
        
        final SettableFuture<ChannelCategoriesResult> future = SettableFuture.create();
        
        this.callback = new Callback()
        {
            public void onSuccess(ChannelCategoriesResult result)
            {
                future.set(result);
            }
            
            public void onError(ListChannelCategoriesCallException exception)
            {
                future.setException(exception);
            }
        };
        
        fetchAsync();
        
        return future;
    }
    
}
