/*
 * Sends a password-lock request to the gateway with a channelId, a password and an optional
 * streamId, and turns the reply into success or a SetPasswordLockCallException. buildParams adds
 * streamId only when it is present. checkResponse treats every error code as unknown, so the only
 * codes the shown code produces are HttpError, InvalidResponse and Unsuccessful. The blocking,
 * callback and future methods differ only in how that result is delivered: thrown, passed to the
 * stored listener, or set on a future whose listener replaces the stored one.
 */
package tv.velbedex.gateway;

import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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

public final class SetPasswordLockCall extends GatewayBase {

    /**
     * For each gateway outcome, exactly one of these methods is invoked.
     */
    public static interface SetPasswordLockCallListener {
        public void onSuccess();
        public void onFailure(SetPasswordLockCallException e);
    }

    /**
     * There are no call-specific codes, so a server error of any kind ends up as InvalidResponse.
     */
    public static enum SetPasswordLockCallErrorCode {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse,
    }

    public static enum SetPasswordLockCallMessageToken {
    }


    /**
     * Only the three-argument constructor passes errorTokens from an error reply to the
     * superclass; the other two pass none.
     */
    public static final class SetPasswordLockCallException extends GatewayCallException {

        private final SetPasswordLockCallErrorCode errorCode;
        private final SetPasswordLockCallMessageToken messageToken;

        public SetPasswordLockCallException (SetPasswordLockCallErrorCode errorCode) {
            super();
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        public SetPasswordLockCallException (SetPasswordLockCallErrorCode errorCode, Exception nested) {
            super(nested);
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        public SetPasswordLockCallException (SetPasswordLockCallErrorCode errorCode, AmfObject errorTokens, SetPasswordLockCallMessageToken messageToken) {
            super(errorTokens);
            this.errorCode = errorCode;
            this.messageToken = messageToken;
        }

        public final SetPasswordLockCallErrorCode getErrorCode () {
            return errorCode;
        }

        @Override
        public final String toString () {
            // For example, an error reply gives text ending in ": InvalidResponse".
            return String.format("%s: %s", super.toString(), errorCode);
        }

    }


    private static final Logger log = LoggerFactory.getLogger(SetPasswordLockCall.class);

    /**
     * Assigned again by setPasswordLockFuture, so it is not final.
     */
    private SetPasswordLockCallListener listener;
    /**
     * Only the two-argument constructor sets this; while it is null, callbacks stay on the result
     * thread.
     */
    private Executor executor;


    public SetPasswordLockCall () {

        this(null, null);

    }

    public SetPasswordLockCall (SetPasswordLockCallListener callListener) {

        this(callListener, null);

    }

    public SetPasswordLockCall (SetPasswordLockCallListener callListener, Executor callbackExecutor) {

        this.listener = callListener;
        this.executor = callbackExecutor;

    }


    /**
     * channelId is sent as a string here. streamId is unboxed to a double and added only when
     * present, so an Optional holding 7.0 adds streamId 7.0, while an empty Optional omits the
     * key.
     */
    private AmfObject buildParams (String sessionId, String channelId, String password, Optional<Double> streamId) {

        final AmfObject params = createDefaultParams();

        params.chainString("locale", GWUtil.getFixedupLocale().toString());
        params.chainString("sessionId", sessionId);
        params.chainString("channelId", channelId);
        params.chainString("password", password);

        if (streamId.isPresent()) {
            params.chainDouble("streamId", streamId.get().doubleValue());
        }

        return params;

    }

    /**
     * The error branch runs before the success check, so any error field fails the call regardless
     * of what success says.
     */
    private static void checkResponse (AmfObject responseFields) throws SetPasswordLockCallException {

        // Error Handling

        final SetPasswordLockCallMessageToken messageToken = null;
        final AmfObject error = responseFields.chainExtract("error");

        if (error != null) {

            final AmfObject errorTokens = responseFields.chainExtract("errorTokens");
            final String code = error.chainExtractString("code");

            // Every error code lands here, so each one is logged as unknown and then thrown as
            // InvalidResponse.
            log.warn("Unknown error code: {}", code);

            throw new SetPasswordLockCallException(SetPasswordLockCallErrorCode.InvalidResponse, errorTokens, messageToken);

        }

        // Success Check

        // Note: the following logic might throw random exceptions in some conditions,
        // like for type cast or null pointers.
        // However, it always throws a specific GatewayCallException when it comes to success check.

        final AmfObject success = responseFields.chainExtract("success");
        // A success field counts only when its type is BOOL. A missing field or any other type means
        // failure.
        final boolean isSuccess = (success != null && success.type == AmfValue.BOOL);

        // A BOOL true returns, and a BOOL false throws Unsuccessful quietly. A missing or mistyped
        // field is logged before the same exception is thrown.
        if (!isSuccess || !success.boolValue) {
            if (!isSuccess) {
                log.error("GW response has no \"success\" field: {}", responseFields);
            }
            throw new SetPasswordLockCallException(SetPasswordLockCallErrorCode.Unsuccessful);
        }

    }



    // Synchronous API

    public final void setPasswordLock (String sessionId, String channelId, String password, Optional<Double> streamId) throws SetPasswordLockCallException {

        final AmfObject params = buildParams(sessionId, channelId, password, streamId);

        final AmfObject responseFields;
        try {
            // A GatewayException skips checkResponse and is rethrown as HttpError with the
            // original nested.
            responseFields = callRGWSecure("Channel.setPasswordLock", params);
        } catch (GatewayException gatewayException) {
            throw new SetPasswordLockCallException(SetPasswordLockCallErrorCode.HttpError, gatewayException);
        }

        checkResponse(responseFields);

    }


    // Asynchronous API

    private void notifySuccess () {
        // Runs on the current thread when no executor is set, and otherwise posts a Runnable; a
        // listener must already be present.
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
     * Uses the same dispatch as notifySuccess, applied to the failure callback.
     */
    private void notifyFailure (final SetPasswordLockCallException setPasswordLockCallException) {
        if (executor == null) {
            listener.onFailure(setPasswordLockCallException);
        } else {
            executor.execute(new Runnable() {
                @Override public void run() {
                    listener.onFailure(setPasswordLockCallException);
                }
            });
        }
    }

    public final void setPasswordLockAsync (String sessionId, String channelId, String password, Optional<Double> streamId) {

        final AmfObject params = buildParams(sessionId, channelId, password, streamId);

        callRGWSecure("Channel.setPasswordLock", params, new OnGatewayResultListener() {

            @Override public void onGatewayResult (AmfObject responseFields) {

                try {
                    checkResponse(responseFields);
                } catch (SetPasswordLockCallException exception) {
                    notifyFailure(exception);
                    // Stops after reporting the failure so that no success callback follows.
                    return;
                }

                notifySuccess();

            }

            @Override public void onGatewayException (GatewayException gatewayException) {

                // Failures of the call itself are reported as HttpError without reading any reply.
                notifyFailure(new SetPasswordLockCallException(SetPasswordLockCallErrorCode.HttpError, gatewayException));

            }

        });

    }


    // Future API

    public final ListenableFuture<Void> setPasswordLockFuture (String sessionId, String channelId, String password, Optional<Double> streamId) {

        // Both fields must be null, which holds only for an instance from the no-argument
        // constructor that has not yet run this method.
        Preconditions.checkState(listener == null);
        Preconditions.checkState(executor == null);

        final SettableFuture<Void> future = SettableFuture.create();

        // Completing the future directly, rather than in a Runnable, follows from executor being
        // null, so callbacks arrive inline.
        listener = new SetPasswordLockCallListener() {

            @Override public void onSuccess () {
                future.set(null);
            }

            @Override public void onFailure (SetPasswordLockCallException exception) {
                future.setException(exception);
            }

        };

        // The returned future completes when the callback path calls onSuccess or onFailure.
        setPasswordLockAsync(sessionId, channelId, password, streamId);

        return future;

    }

}
