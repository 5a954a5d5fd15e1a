/*
 * Sends a sessionId, channelId and title to the gateway's title-setting method and reports the
 * outcome through an exception, a listener or a future. buildParams packs the arguments, and
 * checkResponse reads the reply, mapping error codes first and the success flag second. The
 * blocking method throws the resulting SetBroadcastTitleCallException directly, and the callback
 * method sends it to notifyFailure. The future method swaps in a listener that completes a
 * SettableFuture and then runs the callback method. Listener and executor are the only instance
 * state shared across these paths.
 */
package tv.velbedex.gateway;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;
import quince.concurrent.ListenableFuture;
import quince.concurrent.SettableFuture;

import tv.velbedex.library.player.impl.GWUtil;
import tv.velbedex.library.player.impl.gateway.GatewayBase;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.gateway.OnGatewayResultListener;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.rtmp.AmfValue;

public final class SetBroadcastTitleCall extends GatewayBase {

    /**
     * Called once per gateway outcome, on the executor passed to the constructor when one was
     * given.
     */
    public static interface SetBroadcastTitleCallListener {
        public void onSuccess();
        public void onFailure(SetBroadcastTitleCallException e);
    }

    /**
     * The two SetBroadcastTitleCall codes match the reply codes "E_VALIDATION_FAILED" and
     * "E_STREAM_DOES_NOT_EXIST". HttpError, Unsuccessful and InvalidResponse come from failures of
     * the call itself, the success check and unknown codes respectively.
     */
    public static enum SetBroadcastTitleCallErrorCode {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse,
        SetBroadcastTitleCallValidationFailed,
        SetBroadcastTitleCallStreamDoesNotExists,
    }

    public static enum SetBroadcastTitleCallMessageToken {
    }


    /**
     * Carries one error code. The message token is set only by the errorTokens constructor, and
     * checkResponse passes null there.
     */
    public static final class SetBroadcastTitleCallException extends GatewayCallException {

        private final SetBroadcastTitleCallErrorCode errorCode;
        private final SetBroadcastTitleCallMessageToken messageToken;

        /**
         * Used when the reply has no error but fails the success check.
         */
        public SetBroadcastTitleCallException (SetBroadcastTitleCallErrorCode errorCode) {
            super();
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        /**
         * Used for a GatewayException raised by the call itself.
         */
        public SetBroadcastTitleCallException (SetBroadcastTitleCallErrorCode errorCode, Exception nested) {
            super(nested);
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        public SetBroadcastTitleCallException (SetBroadcastTitleCallErrorCode errorCode, AmfObject errorTokens, SetBroadcastTitleCallMessageToken messageToken) {
            super(errorTokens);
            this.errorCode = errorCode;
            this.messageToken = messageToken;
        }

        public final SetBroadcastTitleCallErrorCode getErrorCode () {
            return errorCode;
        }

        @Override
        public final String toString () {
            // Formats as the superclass text, a colon, and the code name.
            return String.format("%s: %s", super.toString(), errorCode);
        }

    }


    private static final Logger log = LoggerFactory.getLogger(SetBroadcastTitleCall.class);

    /**
     * Replaced by setBroadcastTitleFuture, so it is not final.
     */
    private SetBroadcastTitleCallListener listener;
    /**
     * When null, callbacks run inline; it is set only through the two-argument constructor.
     */
    private Executor executor;


    public SetBroadcastTitleCall () {

        this(null, null);

    }

    public SetBroadcastTitleCall (SetBroadcastTitleCallListener callListener) {

        this(callListener, null);

    }

    public SetBroadcastTitleCall (SetBroadcastTitleCallListener callListener, Executor callbackExecutor) {

        this.listener = callListener;
        this.executor = callbackExecutor;

    }


    /**
     * The int channelId is widened to a double by chainDouble, so channel 42 goes out as 42.0. The
     * title is sent as given, after the locale and session.
     */
    private AmfObject buildParams (String sessionId, int channelId, String title) {

        final AmfObject params = createDefaultParams();

        params.chainString("locale", GWUtil.getFixedupLocale().toString());
        params.chainString("sessionId", sessionId);
        params.chainDouble("channelId", channelId);
        params.chainString("title", title);

        return params;

    }

    /**
     * This method exits by throwing in every case except a reply with no error and a BOOL success
     * field that is true.
     */
    private static void checkResponse (AmfObject responseFields) throws SetBroadcastTitleCallException {

        // Error Handling

        final SetBroadcastTitleCallMessageToken messageToken = null;
        final AmfObject error = responseFields.chainExtract("error");

        if (error != null) {

            final AmfObject errorTokens = responseFields.chainExtract("errorTokens");
            final String code = error.chainExtractString("code");

            // Two codes have their own meanings; for example, "E_STREAM_DOES_NOT_EXIST" becomes
            // SetBroadcastTitleCallStreamDoesNotExists. Any other code is logged and mapped to
            // InvalidResponse.
            if (code.equals("E_VALIDATION_FAILED")) {
                throw new SetBroadcastTitleCallException(SetBroadcastTitleCallErrorCode.SetBroadcastTitleCallValidationFailed, errorTokens, messageToken);
            } else if (code.equals("E_STREAM_DOES_NOT_EXIST")) {
                throw new SetBroadcastTitleCallException(SetBroadcastTitleCallErrorCode.SetBroadcastTitleCallStreamDoesNotExists, errorTokens, messageToken);
            }

            log.warn("Unknown error code: {}", code);

            throw new SetBroadcastTitleCallException(SetBroadcastTitleCallErrorCode.InvalidResponse, errorTokens, messageToken);

        }

        // Success Check

        // Note: the following logic might throw random exceptions in some conditions,
        // like for type cast or null pointers.
        // However, it always throws a specific GatewayCallException when it comes to success check.

        final AmfObject success = responseFields.chainExtract("success");
        // The field only counts as a flag when its type is BOOL. A missing field or another type
        // means failure.
        final boolean isSuccess = (success != null && success.type == AmfValue.BOOL);

        // The log line fires only when the field is unusable; a plain false fails silently with
        // Unsuccessful.
        if (!isSuccess || !success.boolValue) {
            if (!isSuccess) {
                log.error("GW response has no \"success\" field: {}", responseFields);
            }
            throw new SetBroadcastTitleCallException(SetBroadcastTitleCallErrorCode.Unsuccessful);
        }

    }



    // Synchronous API

    public final void setBroadcastTitle (String sessionId, int channelId, String title) throws SetBroadcastTitleCallException {

        final AmfObject params = buildParams(sessionId, channelId, title);

        final AmfObject responseFields;
        try {
            // Only a failure of the call itself is caught here; reply-level failures are raised
            // afterward by checkResponse.
            responseFields = callRGWSecure("Broadcaster.setBroadcastTitle", params);
        } catch (GatewayException gatewayException) {
            throw new SetBroadcastTitleCallException(SetBroadcastTitleCallErrorCode.HttpError, gatewayException);
        }

        checkResponse(responseFields);

    }


    // Asynchronous API

    private void notifySuccess () {
        // A listener must already be installed. The callback runs immediately when no executor was
        // given; otherwise it is posted to the executor.
        if (executor == null) {
            listener.onSuccess();
        } else {
            executor.execute(new Runnable() {
                @Override public void run() {
                    listener.onSuccess();
                }
            });
        }
    }

    /**
     * Mirrors notifySuccess; the exception parameter is final so the posted Runnable can capture
     * it.
     */
    private void notifyFailure (final SetBroadcastTitleCallException setBroadcastTitleCallException) {
        if (executor == null) {
            listener.onFailure(setBroadcastTitleCallException);
        } else {
            executor.execute(new Runnable() {
                @Override public void run() {
                    listener.onFailure(setBroadcastTitleCallException);
                }
            });
        }
    }

    public final void setBroadcastTitleAsync (String sessionId, int channelId, String title) {

        final AmfObject params = buildParams(sessionId, channelId, title);

        callRGWSecure("Broadcaster.setBroadcastTitle", params, new OnGatewayResultListener() {

            @Override public void onGatewayResult (AmfObject responseFields) {

                try {
                    checkResponse(responseFields);
                } catch (SetBroadcastTitleCallException exception) {
                    notifyFailure(exception);
                    // Without this return, a failed reply would also trigger onSuccess.
                    return;
                }

                notifySuccess();

            }

            @Override public void onGatewayException (GatewayException gatewayException) {

                // The gateway-level exception is nested inside an HttpError, so no reply is
                // examined.
                notifyFailure(new SetBroadcastTitleCallException(SetBroadcastTitleCallErrorCode.HttpError, gatewayException));

            }

        });

    }


    // Future API

    public final ListenableFuture<Void> setBroadcastTitleFuture (String sessionId, int channelId, String title) {

        // Rejects instances that already have a listener or an executor. After one call, listener
        // is set, so each instance can serve only one future call.
        Preconditions.checkState(listener == null);
        Preconditions.checkState(executor == null);

        final SettableFuture<Void> future = SettableFuture.create();

        // Because executor is null, these run directly on the thread that delivers the gateway
        // result. They resolve the future there, with null for success or with the exception for
        // failure.
        listener = new SetBroadcastTitleCallListener() {

            @Override public void onSuccess () {
                future.set(null);
            }

            @Override public void onFailure (SetBroadcastTitleCallException exception) {
                future.setException(exception);
            }

        };

        // Delegating to the callback method keeps the error mapping identical to the other two
        // paths.
        setBroadcastTitleAsync(sessionId, channelId, title);

        return future;

    }

}
