/*
 * Sends only the locale and a video id to the gateway, then maps the reply's "video" object into a
 * RecordedVideo wrapped in a VideoInfoResult. parseResponse rejects replies that carry an "error"
 * object or lack a true success flag, then reads ten string fields. The blocking, callback and
 * future forms all share buildParams and parseResponse. Results and failures reach callbacks
 * through deliverResult and deliverError, which honour the optional executor.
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
 * Fetches details of one recorded video through the "Velbedex.getVideoInfo" gateway method. It can
 * block, report to a callback, or return a future.
 */
public final class GetVideoInfoCall extends GatewayBase {
    private static final Logger log = LoggerFactory.getLogger(GetVideoInfoCall.class);

    /**
     * Optional. When null, callbacks run inline on the thread that invokes the gateway listener;
     * otherwise each callback call is submitted here.
     */
    private Executor executor;
    /**
     * Receives the outcome of fetchVideoInfoAsync and must be non-null before that method is used,
     * because delivery calls it without checking. fetchVideoInfoFuture overwrites it with its own.
     */
    private VideoInfoCallback callback;

    public GetVideoInfoCall() {
        this(null, null);
    }

    public GetVideoInfoCall(VideoInfoCallback callback) {
        this(callback, null);
    }

    public GetVideoInfoCall(VideoInfoCallback callback, Executor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    /**
     * Starts from the base class defaults and adds the locale and the video id. No session id is
     * sent.
     */
    private AmfObject buildParams(String videoId) {
        AmfObject params = createDefaultParams();
        params.chainString("locale", GWUtil.getFixedupLocale().toString());
        params.chainString("videoId", videoId);

        return params;
    }

    /**
     * Turns a reply into a result or throws. An "error" object is checked first and wins over a
     * true success flag; a success flag that is not a true boolean comes next; only then is the
     * "video" object read.
     */
    private static VideoInfoResult parseResponse(AmfObject result) throws GetVideoInfoCallException {
        final AmfObject error = result.chainExtract("error");
        if (null != error) {
            final AmfObject errorTokens = result.chainExtract("errorTokens");

            // The code is read only to be logged; every error reply becomes InvalidResponse with
            // the reply's errorTokens attached.
            final String codeString = error.chainExtractString("code");
            log.warn("Unknown error code: {}", codeString);

            throw new GetVideoInfoCallException(GetVideoInfoCallErrorCode.InvalidResponse, errorTokens, null);
        }

        final AmfObject success = result.chainExtract("success");
        // Example: success false throws Unsuccessful without logging. A missing or non-boolean
        // success is logged as an error and then throws the same code.
        if (null == success || success.type != AmfValue.BOOL || !success.boolValue) {
            if (null == success || success.type != AmfValue.BOOL) {
                log.error("GW response has no \"success\" field: {}", result);
            }

            throw new GetVideoInfoCallException(GetVideoInfoCallErrorCode.Unsuccessful);
        }

        try {
            VideoInfoResult videoInfo = new VideoInfoResult();
            // Several reply keys differ from the field names they fill: "description" goes to
            // videoDescription, while videoDate and videoTitle keep their key names.
            AmfObject video = result.chainExtract("video");
            RecordedVideo recordedVideo = new RecordedVideo();
            // Every field goes through chainExtract(...).stringValue(), so an exception on any one
            // of them fails the whole reply.
            recordedVideo.broadcasterName = video.chainExtract("broadcasterName").stringValue();
            recordedVideo.channelId = video.chainExtract("channelId").stringValue();
            recordedVideo.channelTitle = video.chainExtract("channelTitle").stringValue();
            recordedVideo.videoDescription = video.chainExtract("description").stringValue();
            recordedVideo.liveHttpUrl = video.chainExtract("liveHttpUrl").stringValue();
            recordedVideo.thumbnailUrl = video.chainExtract("thumbnailUrl").stringValue();
            recordedVideo.tinyUrl = video.chainExtract("tinyUrl").stringValue();
            recordedVideo.totalViewerNumber = video.chainExtract("totalViewerNumber").stringValue();
            recordedVideo.videoDate = video.chainExtract("videoDate").stringValue();
            recordedVideo.videoTitle = video.chainExtract("videoTitle").stringValue();
            videoInfo.video = recordedVideo;
            return videoInfo;
        } catch (Exception e) {
            AmfObject.chainDump(log, result);

            throw new GetVideoInfoCallException(GetVideoInfoCallErrorCode.InvalidResponse, e);
        }
    }

    /**
     * Blocking form. A GatewayException becomes HttpError with the cause attached; exceptions from
     * parseResponse propagate unchanged.
     */
    public final VideoInfoResult fetchVideoInfo(String videoId) throws GetVideoInfoCallException {

        final AmfObject params = buildParams(videoId);

        AmfObject result;

        try {
            result = callRGWSecure("Velbedex.getVideoInfo", params);
        } catch (GatewayException e) {
            throw new GetVideoInfoCallException(GetVideoInfoCallErrorCode.HttpError, e);
        }

        return parseResponse(result);
    }

    /**
     * Calls onSuccess inline when there is no executor; otherwise the call is queued on the
     * executor and may run on another thread.
     */
    private void deliverResult(final VideoInfoResult result) {
        if (null == executor) {
            callback.onSuccess(result);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        }
    }

    /**
     * Uses the same dispatch as deliverResult, but calls onError for failures.
     */
    private void deliverError(final GetVideoInfoCallException error) {
        if (null == executor) {
            callback.onError(error);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onError(error);
                }
            });
        }
    }

    /**
     * Returns at once. Each listener invocation ends in either onSuccess with the parsed video, or
     * onError for a parse failure or gateway exception, never both.
     */
    public final void fetchVideoInfoAsync(String videoId) {

        final AmfObject params = buildParams(videoId);

        callRGWSecure("Velbedex.getVideoInfo", params, new OnGatewayResultListener() {

            @Override
            public void onGatewayResult(AmfObject result) {
                VideoInfoResult out;

                try {
                    out = parseResponse(result);
                } catch (GetVideoInfoCallException e) {
                    deliverError(e);
                    // Returns early so that a failed parse is not also reported as a success.
                    return;
                }

                deliverResult(out);
            }

            @Override
            public void onGatewayException(GatewayException e) {
                deliverError(new GetVideoInfoCallException(GetVideoInfoCallErrorCode.HttpError, e));
            }
        });
    }

    /**
     * Requires an instance built without callback or executor. It installs a callback that
     * completes the returned future on the listener's thread. The callback stays set, so a second
     * call on the same instance fails the first checkState.
     */
    public final ListenableFuture<VideoInfoResult> fetchVideoInfoFuture(String videoId) {
        Preconditions.checkState(null == callback);
        Preconditions.checkState(null == executor);

        final SettableFuture<VideoInfoResult> future = SettableFuture.create();

        callback = new VideoInfoCallback() {

            @Override
            public void onSuccess(VideoInfoResult result) {
                future.set(result);
            }

            @Override
            public void onError(GetVideoInfoCallException e) {
                future.setException(e);
            }
        };

        fetchVideoInfoAsync(videoId);

        return future;
    }

    /**
     * HttpError marks a failed gateway call; Unsuccessful marks a success flag that is not true;
     * InvalidResponse marks an error reply or unreadable video fields.
     */
    public enum GetVideoInfoCallErrorCode {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse
    }

    public enum GetVideoInfoCallMessageToken {

    }

    /**
     * Holds one error code; toString appends it to the superclass text, for example "<superclass
     * text>: InvalidResponse".
     */
    public static final class GetVideoInfoCallException extends GatewayCallException {

        private final GetVideoInfoCallErrorCode errorCode;
        private final GetVideoInfoCallMessageToken messageToken;

        public GetVideoInfoCallException(GetVideoInfoCallErrorCode error) {
            super();

            errorCode = error;
            messageToken = null;
        }

        public GetVideoInfoCallException(GetVideoInfoCallErrorCode error, Exception baseException) {
            super(baseException);

            errorCode = error;
            messageToken = null;
        }

        /**
         * Hands the reply's errorTokens to GatewayCallException; parseResponse uses this
         * constructor for error replies.
         */
        public GetVideoInfoCallException(GetVideoInfoCallErrorCode error, AmfObject errorTokens, GetVideoInfoCallMessageToken messageToken) {
            super(errorTokens);

            this.errorCode = error;
            this.messageToken = messageToken;
        }

        public final GetVideoInfoCallErrorCode getErrorCode() {
            return errorCode;
        }

        @Override
        public final String toString() {
            return String.format("%s: %s", super.toString(), errorCode);
        }
    }

    public static final class VideoInfoResult {
        /**
         * Set by parseResponse before the result is returned, so it is never null in a delivered
         * result.
         */
        public RecordedVideo video;

        public VideoInfoResult() {
            // do nothing
        }

        @Override
        public final String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("video", video).toString();
        }
    }

    /**
     * Implemented by users of fetchVideoInfoAsync; each listener invocation leads to exactly one
     * of these two methods being called.
     */
    public interface VideoInfoCallback {
        void onSuccess(VideoInfoResult result);
        void onError(GetVideoInfoCallException e);
    }
}
