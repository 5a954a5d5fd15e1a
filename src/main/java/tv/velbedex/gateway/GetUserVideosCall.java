/*
 * Fetches one page of a user's recorded videos by calling the gateway method "Video.getAllByUser"
 * and returns them together with the reported total count. buildParams turns the page, page size,
 * user, session and two optional filters into request fields. parseResponse rejects error or
 * unsuccessful replies and then maps each entry of the "videos" array to an OwnRecordedVideo. The
 * blocking, callback and future entry points all share these two methods. Callback delivery goes
 * through deliverResult and deliverError, which use the optional executor when one is set.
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

public final class GetUserVideosCall extends GatewayBase {
    private static final Logger log = LoggerFactory.getLogger(GetUserVideosCall.class);

    /**
     * Optional. When null, callbacks run inline on the thread that invokes the gateway listener;
     * otherwise each callback call is submitted to it.
     */
    private Executor executor;
    /**
     * Target of fetchUserVideosAsync and must be non-null before that method runs, because
     * delivery calls it directly. fetchUserVideosFuture overwrites it with a future-completing
     * callback.
     */
    private UserVideosCallback callback;

    public GetUserVideosCall() {
        this(null, null);
    }

    public GetUserVideosCall(UserVideosCallback callback) {
        this(callback, null);
    }

    public GetUserVideosCall(UserVideosCallback callback, Executor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    /**
     * page and itemPerPage are sent as AMF numbers through chainDouble, so page 3 goes out as 3.0.
     * The two Optional filters add their keys only when present, so an absent Optional leaves the
     * key out of the request entirely instead of sending a default value.
     */
    private AmfObject buildParams(int page, int itemPerPage, String userName, String sessionId, Optional<Boolean> showPrivateVideos, Optional<Integer> channel) {
        AmfObject params = createDefaultParams();
        params.chainString("locale", GWUtil.getFixedupLocale().toString());
        params.chainDouble("page", page);
        params.chainDouble("itemPerPage", itemPerPage);
        params.chainString("userName", userName);
        params.chainString("sessionId", sessionId);

        if (showPrivateVideos.isPresent()) {
            params.chainBool("showPrivateVideos", showPrivateVideos.get().booleanValue());
        }
        if (channel.isPresent()) {
            // The Integer channel is widened to a double, the same way as the page fields.
            params.chainDouble("channel", channel.get().intValue());
        }
        return params;
    }

    /**
     * Checks for an "error" object first, which wins even if "success" is true. Next it checks for
     * a success flag that is a true boolean. Only then does it build the video list.
     */
    private static UserVideosResult parseResponse(AmfObject result) throws GetUserVideosCallException {
        final AmfObject error = result.chainExtract("error");
        if (null != error) {
            final AmfObject errorTokens = result.chainExtract("errorTokens");

            // The code is only logged; every error reply maps to InvalidResponse, with the reply's
            // errorTokens attached.
            final String codeString = error.chainExtractString("code");
            log.warn("Unknown error code: {}", codeString);

            throw new GetUserVideosCallException(GetUserVideosCallErrorCode.InvalidResponse, errorTokens, null);
        }

        final AmfObject success = result.chainExtract("success");
        // Example: success false throws Unsuccessful silently. A missing or non-boolean success is
        // logged as an error and then throws the same code.
        if (null == success || success.type != AmfValue.BOOL || !success.boolValue) {
            if (null == success || success.type != AmfValue.BOOL) {
                log.error("GW response has no \"success\" field: {}", result);
            }

            throw new GetUserVideosCallException(GetUserVideosCallErrorCode.Unsuccessful);
        }

        try {
            UserVideosResult userVideos = new UserVideosResult();
            List<OwnRecordedVideo> videos = new ArrayList<OwnRecordedVideo>();
            AmfObject videosObj = result.chainExtract("videos");
            // The array length comes from chainValue, and entries are read by index, from 0 to
            // count minus 1. An empty array yields an empty list, not an error.
            int count = videosObj.chainValue.size();
            for (int i = 0; i < count; i++) {
                AmfObject videoObj = videosObj.chainExtract(i);
                OwnRecordedVideo video = new OwnRecordedVideo();

                video.channelCode = videoObj.chainExtractString("channelCode");
                video.channelId = videoObj.chainExtract("channelId").stringValue();
                video.totalViewerNumber = videoObj.chainExtract("numberOfViews").stringValue();
                video.videoDate = videoObj.chainExtract("recordedAt").stringValue();
                video.videoId  = videoObj.chainExtract("videoId").stringValue();
                video.videoTitle = videoObj.chainExtract("title").stringValue();
                video.videoDescription = videoObj.chainExtractString("description");
                video.liveHttpUrl = videoObj.chainExtractString("liveHttpUrl");
                video.thumbnailUrl = videoObj.chainExtract("thumbnailUrl").stringValue();
                video.videoFileName = videoObj.chainExtractString("fileName");

                // Tags have their own try, so any exception while reading them gives the video an
                // empty tag list instead of failing the whole reply.
                try {
                    List<String> tags = new ArrayList<String>();
                    AmfObject tagsObj = videoObj.chainExtract("tags");
                    int tagCount = tagsObj.chainValue.size();
                    for (int t = 0; t < tagCount; t++) {
                        tags.add(tagsObj.chainExtract(t).stringValue());
                    }
                    video.videoTags = tags;
                } catch (Exception e) {
                    video.videoTags = new ArrayList<String>();
                }

                // Duration is read as a double; all the other fields except isPrivate are read as
                // strings, including channelId, numberOfViews and recordedAt.
                video.duration = videoObj.chainExtractDouble("duration");
                video.channelTitle = videoObj.chainExtract("channelTitle").stringValue();

                video.isPrivate = videoObj.chainExtract("isPrivate").boolValue();
                video.tinyUrl= videoObj.chainExtract("tinyUrl").stringValue();

                video.streamId = videoObj.chainExtract("streamId").stringValue();
                video.password = videoObj.chainExtract("password").stringValue();
                videos.add(video);
            }
            // Read once after the loop from the top level of the reply, not from any video entry,
            // and kept as the double read from the reply.
            double numberOfAllVideo = result.chainExtract("numberOfAllVideo").doubleValue();
            userVideos.videos = videos;
            userVideos.numberOfAllVideo = numberOfAllVideo;

            return userVideos;
        } catch (Exception e) {
            AmfObject.chainDump(log, result);

            throw new GetUserVideosCallException(GetUserVideosCallErrorCode.InvalidResponse, e);
        }
    }

    /**
     * Blocking form. A GatewayException becomes HttpError with the cause attached; exceptions from
     * parseResponse propagate unchanged.
     */
    public final UserVideosResult fetchUserVideos(int page, int itemPerPage, String userName, String sessionId, Optional<Boolean> showPrivateVideos, Optional<Integer> channel) throws GetUserVideosCallException {

        final AmfObject params = buildParams(page, itemPerPage, userName, sessionId, showPrivateVideos, channel);

        AmfObject result;

        try {
            result = callRGWSecure("Video.getAllByUser", params);
        } catch (GatewayException e) {
            throw new GetUserVideosCallException(GetUserVideosCallErrorCode.HttpError, e);
        }

        return parseResponse(result);
    }

    /**
     * Calls onSuccess inline when no executor was given; otherwise the call is queued on the
     * executor and may run on another thread after this method returns.
     */
    private void deliverResult(final UserVideosResult result) {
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
    private void deliverError(final GetUserVideosCallException error) {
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
     * Non-blocking form that returns at once. Each listener invocation ends in either onSuccess
     * with the parsed page, or onError for a parse failure or gateway exception.
     */
    public final void fetchUserVideosAsync(int page, int itemPerPage, String userName, String sessionId, Optional<Boolean> showPrivateVideos, Optional<Integer> channel) {

        final AmfObject params = buildParams(page, itemPerPage, userName, sessionId, showPrivateVideos, channel);

        callRGWSecure("Video.getAllByUser", params, new OnGatewayResultListener() {

            @Override
            public void onGatewayResult(AmfObject result) {
                UserVideosResult out;

                try {
                    out = parseResponse(result);
                } catch (GetUserVideosCallException e) {
                    deliverError(e);
                    // Returns early so that a failed parse is not followed by a success call.
                    return;
                }

                deliverResult(out);
            }

            @Override
            public void onGatewayException(GatewayException e) {
                deliverError(new GetUserVideosCallException(GetUserVideosCallErrorCode.HttpError, e));
            }
        });
    }

    /**
     * Only valid on an instance built with no callback and no executor. It sets a callback that
     * completes the returned future on the listener's thread. Since that callback stays in place,
     * calling this a second time on the same instance fails the first checkState.
     */
    public final ListenableFuture<UserVideosResult> fetchUserVideosFuture(int page, int itemPerPage, String userName, String sessionId, Optional<Boolean> showPrivateVideos, Optional<Integer> channel) {
        Preconditions.checkState(null == callback);
        Preconditions.checkState(null == executor);

        final SettableFuture<UserVideosResult> future = SettableFuture.create();

        callback = new UserVideosCallback() {

            @Override
            public void onSuccess(UserVideosResult result) {
                future.set(result);
            }

            @Override
            public void onError(GetUserVideosCallException e) {
                future.setException(e);
            }
        };

        fetchUserVideosAsync(page, itemPerPage, userName, sessionId, showPrivateVideos, channel);

        return future;
    }

    /**
     * HttpError marks a failed gateway call; Unsuccessful marks a success flag that is not true;
     * InvalidResponse marks an error reply or a reply whose fields could not be read.
     */
    public enum GetUserVideosCallErrorCode {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse,
    }

    public enum GetUserVideosCallMessageToken {

    }

    /**
     * Holds one error code; toString appends it to the superclass text, for example "<superclass
     * text>: HttpError".
     */
    public static final class GetUserVideosCallException extends GatewayCallException {

        private final GetUserVideosCallErrorCode errorCode;
        private final GetUserVideosCallMessageToken messageToken;

        public GetUserVideosCallException(GetUserVideosCallErrorCode error) {
            super();

            errorCode = error;
            messageToken = null;
        }

        public GetUserVideosCallException(GetUserVideosCallErrorCode error, Exception baseException) {
            super(baseException);

            errorCode = error;
            messageToken = null;
        }

        /**
         * Hands the reply's errorTokens to GatewayCallException; parseResponse uses this
         * constructor for replies carrying an "error" object.
         */
        public GetUserVideosCallException(GetUserVideosCallErrorCode error, AmfObject errorTokens, GetUserVideosCallMessageToken messageToken) {
            super(errorTokens);

            this.errorCode = error;
            this.messageToken = messageToken;
        }

        public final GetUserVideosCallErrorCode getErrorCode() {
            return errorCode;
        }

        @Override
        public final String toString() {
            return String.format("%s: %s", super.toString(), errorCode);
        }
    }

    public static final class UserVideosResult {

        /**
         * One entry per element of the reply's "videos" array, in array order; set by
         * parseResponse and never null in a returned result.
         */
        public List<OwnRecordedVideo> videos;
        /**
         * Copied from the reply's top-level "numberOfAllVideo" field, so it is independent of how
         * many videos this page holds.
         */
        public double numberOfAllVideo;

        public UserVideosResult() {
            // do nothing
        }

        @Override
        public final String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("videos", videos).add("numberOfAllVideo", numberOfAllVideo).toString();
        }
    }

    /**
     * Implemented by users of fetchUserVideosAsync; each listener invocation leads to exactly one
     * of these methods being called.
     */
    public interface UserVideosCallback {
        void onSuccess(UserVideosResult result);
        void onError(GetUserVideosCallException e);
    }
}
