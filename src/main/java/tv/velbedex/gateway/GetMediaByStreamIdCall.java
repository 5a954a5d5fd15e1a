/*
 * Looks up a media item's id and type for a stream id through the gateway. The stream id and the
 * current locale go into the request. parseResponse maps the reply to a MediaInfo, or to an
 * exception whose code separates transport, gateway and format failures. getMedia throws that
 * exception directly, and requestMedia routes it to the stored callback via dispatchError.
 * getMediaFuture installs its own callback into the shared field and then calls requestMedia, so
 * the instance must start with no callback and no executor.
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
 * Wraps the "Velbedex.getMediaByStreamId" gateway call in blocking, callback and future forms. Each
 * instance holds one callback and one executor.
 */
public final class GetMediaByStreamIdCall extends GatewayBase {

    public GetMediaByStreamIdCall()
    {
        this(null, null);
    }

    public GetMediaByStreamIdCall(MediaByStreamIdCallback cb)
    {
        this(cb, null);
    }

    /**
     * A null executor makes callbacks run inline in the gateway listener. Otherwise each delivery
     * is queued on the executor as a Runnable.
     */
    public GetMediaByStreamIdCall(MediaByStreamIdCallback cb, Executor ex)
    {
        callback = cb;
        executor = ex;
    }

    private MediaByStreamIdCallback callback;
    private Executor executor;
    private static final Logger log = LoggerFactory.getLogger(GetMediaByStreamIdCall.class);

    public static enum GetMediaByStreamIdCallMessageToken {

    }

    /**
     * GetMediaByStreamIdCallInvalidStreamId is the only code tied to a specific gateway error
     * string. Any other gateway error code becomes InvalidResponse.
     */
    public static enum GetMediaByStreamIdCallErrorCode {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse,
        GetMediaByStreamIdCallInvalidStreamId
    }

    public static final class GetMediaByStreamIdCallException extends GatewayCallException {

        public GetMediaByStreamIdCallException(GetMediaByStreamIdCallErrorCode errorCode)
        {
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        public GetMediaByStreamIdCallException(GetMediaByStreamIdCallErrorCode errorCode, Exception cause)
        {
            super(cause);
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        /**
         * Carries the gateway's errorTokens to the base exception. parseResponse passes a null
         * messageToken here.
         */
        public GetMediaByStreamIdCallException(GetMediaByStreamIdCallErrorCode errorCode, AmfObject errorTokens, GetMediaByStreamIdCallMessageToken messageToken)
        {
            super(errorTokens);
            this.errorCode = errorCode;
            this.messageToken = messageToken;
        }

        public final GetMediaByStreamIdCallErrorCode getErrorCode()
        {
            return errorCode;
        }

        public final String toString()
        {
            return String.format("%s: %s",
                                 super.toString(),
                                 errorCode);
        }

        private final GetMediaByStreamIdCallErrorCode errorCode;

        private final GetMediaByStreamIdCallMessageToken messageToken;
    }

    public static interface MediaByStreamIdCallback {

        public abstract void onError(GetMediaByStreamIdCallException getmediabystreamidcallexception);

        public abstract void onResult(MediaInfo mediainfo);
    }

    public static final class MediaInfo {

        @Override
        public final String toString()
        {
            return MoreObjects.toStringHelper(this).add("id", mediaId).add("type", mediaType).toString();
        }

        public String mediaId;
        public String mediaType;
    }


    /**
     * The streamId is placed into the request without checks. Validation is left to the gateway,
     * and parseResponse maps its E_INVALID_STREAM_ID reply to a dedicated code.
     */
    private AmfObject buildParams(String streamId)
    {
        AmfObject params = createDefaultParams();
        params.chainString("locale", GWUtil.getFixedupLocale().toString());
        params.chainString("streamId", streamId);

        return params;
    }

    private static MediaInfo parseResponse(AmfObject gwResponse)
            throws GetMediaByStreamIdCallException
    {
        boolean responseIsSuccessful;

        AmfObject errorItem = gwResponse.chainExtract("error");
        // An error item always ends the parse, before the success flag is examined. Both branches
        // attach the response's errorTokens.
        if (errorItem != null) {
            AmfObject errorTokens = gwResponse.chainExtract("errorTokens");

            String codeString = errorItem.chainExtractString("code");
            if (codeString.equals("E_INVALID_STREAM_ID")) {
                throw new GetMediaByStreamIdCallException(GetMediaByStreamIdCallErrorCode.GetMediaByStreamIdCallInvalidStreamId, errorTokens, null);
            } else
            {
                log.warn("Unknown error code: {}", codeString);

                throw new GetMediaByStreamIdCallException(GetMediaByStreamIdCallErrorCode.InvalidResponse, errorTokens, null);
            }
        }

        AmfObject successParam = gwResponse.chainExtract("success");
        // Only a success field of AMF boolean type counts. For example, success true yields a
        // MediaInfo, success false yields Unsuccessful with no log line, and a missing field
        // yields Unsuccessful after an error log.
        responseIsSuccessful = successParam != null && successParam.type == AmfValue.BOOL;
        if (responseIsSuccessful && successParam.boolValue) {
            // The response's "id" and "type" fields fill mediaId and mediaType. Any exception
            // while reading them, such as a missing field, dumps the response and becomes
            // InvalidResponse with the cause.
            try {
                MediaInfo result_media = new MediaInfo();

                String id = gwResponse.chainExtract("id").stringValue();
                String type = gwResponse.chainExtract("type").stringValue();

                result_media.mediaId = id;
                result_media.mediaType = type;

                return result_media;
            }
            catch (Exception e) {
                AmfObject.chainDump(log, gwResponse);
                throw new GetMediaByStreamIdCallException(GetMediaByStreamIdCallErrorCode.InvalidResponse, e);
            }
        }
        if (!responseIsSuccessful) {
            log.error("GW response has no \"success\" field: {}", gwResponse);
        }
        throw new GetMediaByStreamIdCallException(GetMediaByStreamIdCallErrorCode.Unsuccessful);
    }

    /**
     * The synchronous path: transport failures from callRGWSecure become HttpError, while parse
     * errors reach the caller exactly as parseResponse threw them.
     */
    public final MediaInfo getMedia(String streamId)
            throws GetMediaByStreamIdCallException
    {
        AmfObject request = buildParams(streamId);

        AmfObject gwResponse;
        try {
            gwResponse = callRGWSecure("Velbedex.getMediaByStreamId", request);
        }
        catch (GatewayException e) {
            throw new GetMediaByStreamIdCallException(GetMediaByStreamIdCallErrorCode.HttpError, e);
        }
        return parseResponse(gwResponse);
    }

    /**
     * Inline delivery when no executor was given; otherwise the callback is queued on the executor
     * and runs later.
     */
    private void dispatchResult(final MediaInfo media)
    {
        if (executor == null) {
            callback.onResult(media);
        } else {
            executor.execute(new Runnable() {

                public final void run()
                {
                    callback.onResult(media);
                }
            });
        }
    }

    /**
     * Uses the same executor rule as dispatchResult, so error and success deliveries share one
     * thread policy.
     */
    private void dispatchError(final GetMediaByStreamIdCallException e)
    {
        if (executor == null) {
            callback.onError(e);
        } else {
            executor.execute(new Runnable() {

                public final void run()
                {
                    callback.onError(e);
                }
            });
        }
    }

    /**
     * Non-blocking. The listener parses the reply and dispatches one result or error, and gateway
     * exceptions are wrapped as HttpError.
     */
    public final void requestMedia(String streamId)
    {
        AmfObject request = buildParams(streamId);

        callRGWSecure("Velbedex.getMediaByStreamId", request, new OnGatewayResultListener() {

            @Override
            public void onGatewayResult(AmfObject gwResponse)
            {
                MediaInfo media;
                try {
                    media = parseResponse(gwResponse);
                }
                catch (GetMediaByStreamIdCallException e) {
                    dispatchError(e);
                    return;
                }
                dispatchResult(media);
            }

            @Override
            public void onGatewayException(GatewayException e)
            {
                dispatchError(new GetMediaByStreamIdCallException(GetMediaByStreamIdCallErrorCode.HttpError, e));
            }
        });
    }

    /**
     * Requires an instance built with no callback and no executor. Because it then stores its own
     * callback, a second call fails the state check, so each instance backs one future. The
     * callback is assigned before requestMedia, so an early reply still finds it.
     */
    public final ListenableFuture<MediaInfo> getMediaFuture(String streamId)
    {
        Preconditions.checkState(callback == null);
        Preconditions.checkState(executor == null);

        final SettableFuture future = SettableFuture.create();

        // A MediaInfo completes the future, and an error fails it with the typed exception.
        callback = new MediaByStreamIdCallback() {

            public void onResult(MediaInfo media)
            {
                future.set(media);
            }

            public void onError(GetMediaByStreamIdCallException e)
            {
                future.setException(e);
            }
        };

        requestMedia(streamId);

        return future;
    }
}
