/*
 * Fetches the Facebook-posting and YouTube-upload flags for a session by calling the gateway
 * method "Broadcaster.getUserSettings". buildParams builds the request and parseResponse checks
 * and reads the reply. Three entry points share these two methods. fetchUserSettings blocks and
 * throws; fetchUserSettingsAsync hands the outcome to the stored callback; fetchUserSettingsFuture
 * installs its own callback that completes a future. Callback delivery goes through deliverResult
 * or deliverError, which either run the callback inline or pass it to the stored executor.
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

public final class GetUserSettingsCall extends GatewayBase {
    private static final Logger log = LoggerFactory.getLogger(GetUserSettingsCall.class);

    /**
     * Optional. When null, callbacks run inline on whichever thread invokes the gateway listener;
     * otherwise each callback call is handed to this executor.
     */
    private Executor executor;
    /**
     * Receives the outcome of fetchUserSettingsAsync and must be set before that method is used,
     * because delivery calls it without a null check. fetchUserSettingsFuture replaces it with a
     * callback that completes a future.
     */
    private UserSettingsCallback callback;

    public GetUserSettingsCall() {
        this(null, null);
    }

    public GetUserSettingsCall(UserSettingsCallback callback) {
        this(callback, null);
    }

    public GetUserSettingsCall(UserSettingsCallback callback, Executor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    /**
     * Starts from the base class default parameters, then adds the locale from GWUtil and the
     * session id under the keys the gateway method reads.
     */
    private AmfObject buildParams(String sessionId) {
        AmfObject params = createDefaultParams();
        params.chainString("locale", GWUtil.getFixedupLocale().toString());
        params.chainString("sessionId", sessionId);

        return params;
    }

    /**
     * Turns a reply into a result or throws. An "error" object is checked first and wins even if
     * "success" is also true. A success flag that is not a true boolean comes next. The two flags
     * are read only after both checks pass.
     */
    private static UserSettingsResult parseResponse(AmfObject result) throws GetUserSettingsCallException {
        final AmfObject error = result.chainExtract("error");
        if (null != error) {
            final AmfObject errorTokens = result.chainExtract("errorTokens");

            // The code is read only for logging: every error reply maps to InvalidResponse
            // whatever its value, with the reply's errorTokens attached.
            final String codeString = error.chainExtractString("code");
            log.warn("Unknown error code: {}", codeString);

            throw new GetUserSettingsCallException(GetUserSettingsCallErrorCode.InvalidResponse, errorTokens, null);
        }

        final AmfObject success = result.chainExtract("success");
        // Example: a reply with success false throws Unsuccessful without logging. A reply with no
        // success key, or one holding a non-boolean, is logged as an error first and then throws
        // the same code.
        if (null == success || success.type != AmfValue.BOOL || !success.boolValue) {
            if (null == success || success.type != AmfValue.BOOL) {
                log.error("GW response has no \"success\" field: {}", result);
            }

            throw new GetUserSettingsCallException(GetUserSettingsCallErrorCode.Unsuccessful);
        }

        // Any exception thrown while reading either flag dumps the whole reply to the log and
        // becomes InvalidResponse, with the cause kept.
        try {
            UserSettingsResult userSettings = new UserSettingsResult();
            boolean facebookEnabled = result.chainExtract("isPostingToFacebookEnabled").boolValue();
            boolean youtubeEnabled = result.chainExtract("isUploadingToYoutubeEnabled").boolValue();
            userSettings.facebookEnabled = facebookEnabled;
            userSettings.youtubeEnabled = youtubeEnabled;

            return userSettings;
        } catch (Exception e) {
            AmfObject.chainDump(log, result);

            throw new GetUserSettingsCallException(GetUserSettingsCallErrorCode.InvalidResponse, e);
        }
    }

    /**
     * Blocking form. A GatewayException from the call becomes HttpError with the cause attached;
     * exceptions from parseResponse propagate unchanged.
     */
    public final UserSettingsResult fetchUserSettings(String sessionId) throws GetUserSettingsCallException {

        final AmfObject params = buildParams(sessionId);

        AmfObject result;

        try {
            result = callRGWSecure("Broadcaster.getUserSettings", params);
        } catch (GatewayException e) {
            throw new GetUserSettingsCallException(GetUserSettingsCallErrorCode.HttpError, e);
        }

        return parseResponse(result);
    }

    /**
     * With no executor, onSuccess runs on the current thread before this method returns; otherwise
     * the call is queued on the executor and may run on another thread.
     */
    private void deliverResult(final UserSettingsResult result) {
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
    private void deliverError(final GetUserSettingsCallException error) {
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
     * Non-blocking form. Nothing is returned or thrown here: each listener invocation ends in one
     * callback call, onSuccess for a parsed reply or onError for a parse failure or gateway
     * exception.
     */
    public final void fetchUserSettingsAsync(String sessionId) {

        final AmfObject params = buildParams(sessionId);

        callRGWSecure("Broadcaster.getUserSettings", params, new OnGatewayResultListener() {

            @Override
            public void onGatewayResult(AmfObject result) {
                UserSettingsResult out;

                try {
                    out = parseResponse(result);
                } catch (GetUserSettingsCallException e) {
                    deliverError(e);
                    // Returns early so that a failed parse never also reports success.
                    return;
                }

                deliverResult(out);
            }

            @Override
            public void onGatewayException(GatewayException e) {
                deliverError(new GetUserSettingsCallException(GetUserSettingsCallErrorCode.HttpError, e));
            }
        });
    }

    /**
     * Requires an instance built with no callback and no executor. It installs a callback that
     * completes the returned future, so the future completes on the thread that invokes the
     * listener. The callback stays set afterwards, so a second call on the same instance fails the
     * first checkState.
     */
    public final ListenableFuture<UserSettingsResult> fetchUserSettingsFuture(String sessionId) {
        Preconditions.checkState(null == callback);
        Preconditions.checkState(null == executor);

        final SettableFuture<UserSettingsResult> future = SettableFuture.create();

        callback = new UserSettingsCallback() {

            @Override
            public void onSuccess(UserSettingsResult result) {
                future.set(result);
            }

            @Override
            public void onError(GetUserSettingsCallException e) {
                future.setException(e);
            }
        };

        fetchUserSettingsAsync(sessionId);

        return future;
    }

    /**
     * HttpError marks a failed gateway call; Unsuccessful marks a success flag that is not true;
     * InvalidResponse marks an error reply or unreadable fields.
     */
    public enum GetUserSettingsCallErrorCode {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse,
    }

    public enum GetUserSettingsCallMessageToken {

    }

    /**
     * Holds one error code; toString appends it to the superclass text, for example "<superclass
     * text>: Unsuccessful".
     */
    public static final class GetUserSettingsCallException extends GatewayCallException {

        private final GetUserSettingsCallErrorCode errorCode;
        private final GetUserSettingsCallMessageToken messageToken;

        public GetUserSettingsCallException(GetUserSettingsCallErrorCode error) {
            super();

            errorCode = error;
            messageToken = null;
        }

        public GetUserSettingsCallException(GetUserSettingsCallErrorCode error, Exception baseException) {
            super(baseException);

            errorCode = error;
            messageToken = null;
        }

        /**
         * Hands the reply's errorTokens to GatewayCallException; parseResponse uses this
         * constructor for replies that carry an "error" object.
         */
        public GetUserSettingsCallException(GetUserSettingsCallErrorCode error, AmfObject errorTokens, GetUserSettingsCallMessageToken messageToken) {
            super(errorTokens);

            this.errorCode = error;
            this.messageToken = messageToken;
        }

        public final GetUserSettingsCallErrorCode getErrorCode() {
            return errorCode;
        }

        @Override
        public final String toString() {
            return String.format("%s: %s", super.toString(), errorCode);
        }
    }

    /**
     * parseResponse sets both flags before returning this holder.
     */
    public static final class UserSettingsResult {

        /**
         * Whether posting to Facebook is enabled for the user
         */
        public boolean facebookEnabled;

        /**
         * Whether uploading to YouTube is enabled for the user
         */
        public boolean youtubeEnabled;

        public UserSettingsResult() {
            // do nothing
        }

        @Override
        public final String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("facebookEnabled", facebookEnabled).add("youtubeEnabled", youtubeEnabled).toString();
        }
    }

    /**
     * Implemented by users of fetchUserSettingsAsync; each listener invocation leads to exactly
     * one of these two methods being called.
     */
    public interface UserSettingsCallback {
        void onSuccess(UserSettingsResult result);
        void onError(GetUserSettingsCallException e);
    }
}
