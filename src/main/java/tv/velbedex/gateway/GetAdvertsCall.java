/*
 * Requests the advert schedule for a piece of media from the gateway method "Viewer.getAdverts"
 * and converts the reply into an AdvertsResult of pre-, mid- and post-roll entries plus optional
 * media info. buildParams builds the request and parseResponse reads the reply. Both are shared by
 * the blocking, callback and future entry points, which differ only in how the result or
 * GetAdvertsCallException reaches the caller. Parsing tolerates gaps at three levels: an
 * unreadable tag or channel list becomes empty, an unreadable info block is skipped, and an
 * unreadable entry list leaves the adverts unset rather than failing the call.
 */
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
 * Get Adverts RGW call.
 */
public final class GetAdvertsCall extends GatewayBase {

    private static final Logger log = LoggerFactory.getLogger(GetAdvertsCall.class);

    /**
     * Callback for asynchronous operations.
     * <p>
     * Methods are called through the executor passed in the constructor, if any.
     * It's up to the caller to deliver the result to a UI thread if required.
     */
    public interface GetAdvertsCallback {
        /**
         * Called on successful completion of the asynchronous operation.
         */
        void onSuccess(AdvertsResult aResult);

        /**
         * Called when the asynchronous operation encounters an error.
         */
        void onFailure(GetAdvertsCallException aException);
    }

    /**
     * parseResponse maps any error object in a reply to InvalidResponse. HttpError covers
     * transport failures, and Unsuccessful covers a missing or false success flag.
     */
    public enum GetAdvertsCallErrorCode {
        InvalidRequest,

        /**
         * Something went wrong with request processing or sending.
         */
        HttpError,

        /**
         * Call completed, but either the 'success' key is missing from the response, or
         * it's value is 'false'.
         */
        Unsuccessful,

        /**
         * The request completed, but the gateway returned an invalid response. (Deserialization error)
         */
        InvalidResponse,
    }

    /**
     * This enum has no constants, so null is the only token an exception can hold.
     */
    public enum GetAdvertsCallMessageToken {
    }

    /** Thrown when the RGW call fails. */
    public static final class GetAdvertsCallException extends GatewayCallException {
        
        private final GetAdvertsCallErrorCode errorCode;
        private final GetAdvertsCallMessageToken messageToken;

        public GetAdvertsCallException(final GetAdvertsCallErrorCode aErrorCode) {
            errorCode = aErrorCode;
            messageToken = null;
        }

        public GetAdvertsCallException(final GetAdvertsCallErrorCode aErrorCode, final Exception aCause) {
            super(aCause);
            errorCode = aErrorCode;
            messageToken = null;
        }

        /**
         * Keeps the reply's errorTokens object so that getErrorKeys can list the failed fields; a
         * null aErrors gives an empty key list.
         */
        public GetAdvertsCallException(
                final GetAdvertsCallErrorCode aErrorCode,
                final AmfObject aErrors,
                final GetAdvertsCallMessageToken aToken) {
            super(aErrors);
            errorCode = aErrorCode;
            messageToken = aToken;
        }

        public final GetAdvertsCallErrorCode getErrorCode() {return errorCode;}
    
        @Override
        public final String toString() {
            // Appends the code to the base text. For example, a transport failure ends in ":
            // HttpError" after the cause's description.
            return String.format("%s: %s", super.toString(), errorCode);
        }
    }

    /**
     * adverts stays null when the ads part of a successful reply could not be read, so a
     * successful result does not guarantee advert data.
     */
    public static final class AdvertsResult {
        public AdvertsInfo adverts;

        @Override
        public final String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("ads", adverts)
                    .toString();
        }
    }

    /**
     * Not final because getAdvertsFuture replaces it with a callback that completes a future.
     */
    private GetAdvertsCallback callback;
    /**
     * When this is null, callbacks run inline on the thread that delivers the gateway result.
     */
    private Executor executor;

    /**
     * Leaves both callback and executor null, which is the state getAdvertsFuture requires.
     */
    public GetAdvertsCall() {
        this(null, null);
    }

    public GetAdvertsCall(final GetAdvertsCallback aCallback) {
        this(aCallback, null);
    }

    public GetAdvertsCall(final GetAdvertsCallback aCallback, final Executor aExecutor) {
        callback = aCallback;
        executor = aExecutor;
    }

    private AmfObject buildParams(
            final MediaType aMediaType,
            final String aMediaId,
            final Optional<String> aPageUrl,
            final Optional<String> aCountryCode,
            final Optional<String> aHighlightId
    ) {
        // Starts from the defaults supplied by GatewayBase; the call-specific keys are added on
        // top of them.
        final AmfObject params = createDefaultParams();
        
        params.chainString("locale", GWUtil.getFixedupLocale().toString());
        // The media type is sent as the string from getValue, not as the enum name.
        params.chainString("mediaType", aMediaType.getValue());
        params.chainString("mediaId", aMediaId);
        
        // Each optional value is added only when present. An absent page URL, for example, sends
        // no pageUrl key at all rather than an empty one.
        if (aPageUrl.isPresent())
            params.chainString("pageUrl", aPageUrl.get());
        if (aCountryCode.isPresent())
            params.chainString("countryCode", aCountryCode.get());
        if (aHighlightId.isPresent())
            params.chainString("highlightId", aHighlightId.get());
        
        return params;
    }

    /**
     * There are three outcomes. Any error object gives InvalidResponse carrying errorTokens. A
     * BOOL success of true gives an AdvertsResult, even if parts of ads could not be read.
     * Anything else gives Unsuccessful.
     */
    private static AdvertsResult parseResponse(final AmfObject aResponse) throws GetAdvertsCallException {
        final AmfObject error = aResponse.chainExtract("error");
        if (error != null) {
            final AmfObject errorTokens = aResponse.chainExtract("errorTokens");
            // The code is read only so it can be logged; no gateway error code maps to a more
            // specific error here.
            final String errorCode = error.chainExtractString("code");

            log.warn("Unknown error code: {}", errorCode);
            throw new GetAdvertsCallException(GetAdvertsCallErrorCode.InvalidResponse, errorTokens, null);
        }

        final AmfObject success = aResponse.chainExtract("success");
        // Only a success value of type BOOL counts; any other type is treated as absent.
        final boolean successExists = success != null && success.type == AmfValue.BOOL;
        if (successExists && success.boolValue) {
            try {
                final AdvertsResult result = new AdvertsResult();
                try {
                    // The pre, mid and post lists are all read from this object. If reading it or
                    // any of those lists throws, the exception ends the whole inner block and
                    // result.adverts stays null.
                    final AmfObject ads = aResponse.chainExtract("ads");

                    // This object is assigned to result only after all three lists have parsed. A
                    // failure in mid or post therefore also discards a pre list that was already
                    // built.
                    final AdvertsInfo adverts = new AdvertsInfo();
                    
                    // Pre
                    {
                        final List<AdvertEntry> list = new ArrayList<AdvertEntry>();
                        
                        // Items are read by index from 0 to size-1, keeping the gateway's order.
                        // An empty array gives an empty list, not null.
                        final AmfObject pre = ads.chainExtract("pre");
                        final int len = pre.chainValue.size();
                        for (int i = 0; i < len; ++i) {
                            final AmfObject item = pre.chainExtract(i);
                            
                            final AdvertEntry entry = new AdvertEntry();
                            
                            // A throw from any of these scalar reads is not caught per entry, so
                            // one malformed entry aborts the whole adverts parse rather than being
                            // skipped.
                            entry.provider = item.chainExtract("provider").stringValue();
                            entry.rule = item.chainExtract("rule").intValue();
                            entry.duration = item.chainExtract("duration").intValue();
                            entry.metadata = item.chainExtractString("metadata");
                            entry.key = item.chainExtractString("key");
                            entry.zid = item.chainExtractString("zid");
                            entry.forceTimer = item.chainExtractBoolean("forceTimer");
                            
                            // Tags are optional for each entry. Any exception while reading them
                            // produces an empty list instead of aborting the entry.
                            try {
                                final List<String> adaptag = new ArrayList<String>();
                                
                                final AmfObject innerArray = item.chainExtract("adaptag");
                                final int innerLen = innerArray.chainValue.size();
                                for (int j = 0; j < innerLen; ++j)
                                    adaptag.add(innerArray.chainExtract(j).stringValue());
                                
                                entry.adaptag = adaptag;
                            } catch (final Exception e) {
                                entry.adaptag = new ArrayList<String>();
                            }
                            
                            entry.companionId = item.chainExtractString("companionId");
                            entry.type = item.chainExtractString("type");
                            entry.pubWidth = item.chainExtractInt("pubWidth");
                            entry.pubHeight = item.chainExtractInt("pubHeight");
                            
                            // Channels use the same fallback as tags: an unreadable array becomes
                            // an empty list.
                            try {
                                final List<String> channels = new ArrayList<String>();
                                
                                final AmfObject innerArray = item.chainExtract("channels");
                                final int innerLen = innerArray.chainValue.size();
                                for (int j = 0; j < innerLen; ++j)
                                    channels.add(innerArray.chainExtract(j).stringValue());
                                entry.channels = channels;
                            } catch (final Exception e) {
                                entry.channels = new ArrayList<String>();
                            }
                            
                            entry.errorWait = item.chainExtractBoolean("errorWait");
                            
                            list.add(entry);
                        }
                        
                        adverts.pre = list;
                    }
    
                    // Mid
                    {
                        final List<AdvertEntry> list = new ArrayList<AdvertEntry>();
                        
                        // Uses the same field mapping and list fallbacks as pre. Any change to how
                        // an entry is read must be repeated in all three blocks.
                        final AmfObject mid = ads.chainExtract("mid");
                        final int len = mid.chainValue.size();
                        for (int i = 0; i < len; ++i) {
                            final AmfObject item = mid.chainExtract(i);
                            
                            final AdvertEntry entry = new AdvertEntry();
                            
                            entry.provider = item.chainExtract("provider").stringValue();
                            entry.rule = item.chainExtract("rule").intValue();
                            entry.duration = item.chainExtract("duration").intValue();
                            entry.metadata = item.chainExtractString("metadata");
                            entry.key = item.chainExtractString("key");
                            entry.zid = item.chainExtractString("zid");
                            entry.forceTimer = item.chainExtractBoolean("forceTimer");
                            
                            // As in pre, a tag read failure yields an empty list for this entry
                            // only.
                            try {
                                final List<String> adaptag = new ArrayList<String>();
                                
                                final AmfObject innerArray = item.chainExtract("adaptag");
                                final int innerLen = innerArray.chainValue.size();
                                for (int j = 0; j < innerLen; ++j)
                                    adaptag.add(innerArray.chainExtract(j).stringValue());
                                
                                entry.adaptag = adaptag;
                            } catch (final Exception e) {
                                entry.adaptag = new ArrayList<String>();
                            }
                            
                            entry.companionId = item.chainExtractString("companionId");
                            entry.type = item.chainExtractString("type");
                            entry.pubWidth = item.chainExtractInt("pubWidth");
                            entry.pubHeight = item.chainExtractInt("pubHeight");
                            
                            // As in pre, a channel read failure yields an empty list for this
                            // entry only.
                            try {
                                final List<String> channels = new ArrayList<String>();
                                
                                final AmfObject innerArray = item.chainExtract("channels");
                                final int innerLen = innerArray.chainValue.size();
                                for (int j = 0; j < innerLen; ++j)
                                    channels.add(innerArray.chainExtract(j).stringValue());
                                entry.channels = channels;
                            } catch (final Exception e) {
                                entry.channels = new ArrayList<String>();
                            }
                            
                            entry.errorWait = item.chainExtractBoolean("errorWait");
                    
                            list.add(entry);
                        }
                        
                        adverts.mid = list;
                    }
                    
                    // Post
                    {
                        final List<AdvertEntry> list = new ArrayList<AdvertEntry>();
                        
                        // This third copy of the entry mapping runs after mid, so reaching it
                        // means the pre and mid lists have both parsed.
                        final AmfObject post = ads.chainExtract("post");
                        final int len = post.chainValue.size();
                        for (int i = 0; i < len; ++i) {
                            final AmfObject item = post.chainExtract(i);
                            
                            final AdvertEntry entry = new AdvertEntry();
                            
                            entry.provider = item.chainExtract("provider").stringValue();
                            entry.rule = item.chainExtract("rule").intValue();
                            entry.duration = item.chainExtract("duration").intValue();
                            entry.metadata = item.chainExtractString("metadata");
                            entry.key = item.chainExtractString("key");
                            entry.zid = item.chainExtractString("zid");
                            entry.forceTimer = item.chainExtractBoolean("forceTimer");
                            
                            // As in pre, a tag read failure yields an empty list for this entry
                            // only.
                            try {
                                final List<String> adaptag = new ArrayList<String>();
                                
                                final AmfObject innerArray = item.chainExtract("adaptag");
                                final int innerLen = innerArray.chainValue.size();
                                for (int j = 0; j < innerLen; ++j)
                                    adaptag.add(innerArray.chainExtract(j).stringValue());
                                
                                entry.adaptag = adaptag;
                            } catch (final Exception e) {
                                entry.adaptag = new ArrayList<String>();
                            }
                            
                            entry.companionId = item.chainExtractString("companionId");
                            entry.type = item.chainExtractString("type");
                            entry.pubWidth = item.chainExtractInt("pubWidth");
                            entry.pubHeight = item.chainExtractInt("pubHeight");
                            
                            // As in pre, a channel read failure yields an empty list for this
                            // entry only.
                            try {
                                final List<String> channels = new ArrayList<String>();
                                
                                final AmfObject innerArray = item.chainExtract("channels");
                                final int innerLen = innerArray.chainValue.size();
                                for (int j = 0; j < innerLen; ++j)
                                    channels.add(innerArray.chainExtract(j).stringValue());
                                entry.channels = channels;
                            } catch (final Exception e) {
                                entry.channels = new ArrayList<String>();
                            }
                            
                            entry.errorWait = item.chainExtractBoolean("errorWait");
                    
                            list.add(entry);
                        }
                        
                        adverts.post = list;
                    }
                    
                    // Info
                    try {
                        // The info part has its own try. A missing info object or any unreadable
                        // field in it leaves adverts.info unassigned, while pre, mid and post are
                        // still returned.
                        final AmfObject info = ads.chainExtract("info");
                        
                        final AdvertInfo advertInfo = new AdvertInfo();
                        
                        advertInfo.id = info.chainExtract("id").stringValue();
                        advertInfo.title = info.chainExtract("title").stringValue();
                        advertInfo.url = info.chainExtract("url").stringValue();
                        advertInfo.description = info.chainExtract("description").stringValue();

                        {
                            // Unlike the per-entry tag lists, keywords and categories have no
                            // fallback: a read failure here drops the whole info object.
                            final List<String> keywords = new ArrayList<String>();
                            
                            final AmfObject innerArray = info.chainExtract("keywords");
                            final int len = innerArray.chainValue.size();
                            for(int i = 0; i < len; ++i)
                                keywords.add(innerArray.chainExtract(i).stringValue());
                            
                            advertInfo.keywords = keywords;
                        }
                        {
                            final List<String> categories = new ArrayList<String>();
                            
                            final AmfObject innerArray = info.chainExtract("categories");
                            final int len = innerArray.chainValue.size();
                            for(int i = 0; i < len; ++i)
                                categories.add(innerArray.chainExtract(i).stringValue());
                            
                            advertInfo.categories = categories;
                        }
                        
                        advertInfo.rating = info.chainExtract("rating").intValue();
                        
                        // Both main and sub must be readable. advertInfo is attached to adverts
                        // only after this step, so a failure anywhere in the info part leaves info
                        // unassigned.
                        final AmfObject categoryIds = info.chainExtract("categoryIds");
                        {
                            final AdvertCategoryIds ids = new AdvertCategoryIds();
                            
                            ids.main = categoryIds.chainExtract("main").stringValue();
                            ids.sub = categoryIds.chainExtract("sub").stringValue();
                            
                            advertInfo.categoryIds = ids;
                        }
                        
                        adverts.info = advertInfo;
                    } catch (final Exception ignored) {}
                    
                    // Reached only when all three lists have parsed; the info part may still be
                    // missing.
                    result.adverts = adverts;
                } catch (final Exception ignored) {}
                
                // Returned even when adverts is null, so a true success flag is enough for the
                // call to succeed.
                return result;
            } catch (final Exception e) {
                // Handles exceptions raised outside the inner block. It dumps the full reply to
                // the log and reports InvalidResponse, with the exception as its cause.
                AmfObject.chainDump(log, aResponse);
                throw new GetAdvertsCallException(GetAdvertsCallErrorCode.InvalidResponse, e);
            }
        }

        // A BOOL false is an ordinary refusal and is thrown without logging; only an absent flag
        // is logged first.
        if (!successExists)
            log.error("GW response has no \"success\" field: {}", aResponse);

        throw new GetAdvertsCallException(GetAdvertsCallErrorCode.Unsuccessful);
    }

    /**
     * Synchronous operation that blocks the caller.
     */
    public final AdvertsResult getAdverts(
            final MediaType aMediaType,
            final String aMediaId,
            final Optional<String> aPageUrl,
            final Optional<String> aCountryCode,
            final Optional<String> aHighlightId
    ) throws GetAdvertsCallException {
        // Blocks on callRGWSecure. A GatewayException is wrapped as HttpError with the original as
        // its cause, while exceptions from parseResponse propagate unchanged.
        final AmfObject params = buildParams(aMediaType, aMediaId, aPageUrl, aCountryCode, aHighlightId);
        
        final AmfObject response;
        try {
            response = callRGWSecure("Viewer.getAdverts", params);
        } catch (final GatewayException e) {
            throw new GetAdvertsCallException(GetAdvertsCallErrorCode.HttpError, e);
        }

        return parseResponse(response);
    }

    /**
     * With no executor, the callback runs on whichever thread invoked the gateway listener;
     * otherwise it is queued on the executor along with the parsed result.
     */
    private void notifySuccess(final AdvertsResult aResult) {
        if (executor == null) {
            callback.onSuccess(aResult);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(aResult);
                }
            });
        }
    }

    /**
     * Dispatches the same way as notifySuccess and passes the given exception object straight to
     * onFailure.
     */
    private void notifyFailure(final GetAdvertsCallException aException) {
        if (executor == null) {
            callback.onFailure(aException);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(aException);
                }
            });
        }
    }

    /**
     * Asynchronous operation that notifies the client through the callback passed in
     * the constructor.
     */
    public final void getAdvertsAsync(
            final MediaType aMediaType,
            final String aMediaId,
            final Optional<String> aPageUrl,
            final Optional<String> aCountryCode,
            final Optional<String> aHighlightId
    ) {
        // Returns as soon as the request is handed to callRGWSecure. Each listener invocation then
        // triggers one notification, either success or failure.
        final AmfObject params = buildParams(aMediaType, aMediaId, aPageUrl, aCountryCode, aHighlightId);

        callRGWSecure("Viewer.getAdverts", params, new OnGatewayResultListener() {
            @Override
            public void onGatewayResult(final AmfObject aResponse) {
                final AdvertsResult result;
                try {
                    result = parseResponse(aResponse);
                } catch (final GetAdvertsCallException e) {
                    notifyFailure(e);
                    // This return keeps notifySuccess from also firing, and avoids reading a
                    // result that was never assigned.
                    return;
                }

                notifySuccess(result);
            }

            @Override
            public void onGatewayException(final GatewayException aException) {
                notifyFailure(new GetAdvertsCallException(GetAdvertsCallErrorCode.HttpError, aException));
            }
        });
    }

    /**
     * Asynchronous operation that can be used with Futures.
     */
    public final ListenableFuture<AdvertsResult> getAdvertsFuture(
            final MediaType aMediaType,
            final String aMediaId,
            final Optional<String> aPageUrl,
            final Optional<String> aCountryCode,
            final Optional<String> aHighlightId
    ) {
        // Both fields must be unset, so this works only on an instance built with the no-argument
        // constructor. A second call on the same instance fails here, because the first call
        // installs a callback.
        Preconditions.checkState(callback == null);
        Preconditions.checkState(executor == null);

        final SettableFuture<AdvertsResult> future = SettableFuture.create();

        // Success completes the future with the parsed result, whose adverts may be null; failure
        // completes it with the call exception.
        this.callback = new GetAdvertsCallback() {
            @Override
            public void onSuccess(final AdvertsResult aResult) {
                future.set(aResult);
            }

            @Override
            public void onFailure(final GetAdvertsCallException aException) {
                future.setException(aException);
            }
        };

        // Called only after the callback is in place, so a result delivered straight away still
        // reaches the future.
        getAdvertsAsync(aMediaType, aMediaId, aPageUrl, aCountryCode, aHighlightId);

        return future;
    }
}
