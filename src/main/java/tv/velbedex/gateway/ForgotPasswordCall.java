/*
 * Sends a forgot-password request to the gateway method "Velbedex.forgotPassword" and turns the
 * reply into either success or a typed exception. All three entry points share buildParams to
 * assemble the request and checkResponse to judge the reply. The blocking call throws. The async
 * call routes the outcome through the callback and the optional executor set at construction. The
 * future call installs its own callback and then delegates to the async call. Transport failures
 * become HttpError, error replies become ForgotPasswordCallInvalidUserName or InvalidResponse, and
 * a missing or false success flag becomes Unsuccessful.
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

/**
 * Forgot password RGW call.
 */
public final class ForgotPasswordCall extends GatewayBase {

    private static final Logger log = LoggerFactory.getLogger(ForgotPasswordCall.class);

    /**
     * Callback for asynchronous operations.
     * <p>
     * Methods are called through the executor passed in the constructor, if any.
     * It's up to the caller to deliver the result to a UI thread if required.
     */
    public interface ForgotPasswordCallback {
        /**
         * Called on successful completion of the asynchronous operation.
         */
        void onSuccess();

        /**
         * Called when the asynchronous operation encounters an error.
         */
        void onFailure(ForgotPasswordCallException aException);
    }

    /**
     * The code is chosen either by checkResponse or by the transport path. Callers read it through
     * getErrorCode to tell a rejected user name apart from other failures.
     */
    public enum ForgotPasswordCallErrorCode {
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

        /**
         * Client supplied invalid username
         */
        ForgotPasswordCallInvalidUserName,
    }

    /**
     * This enum has no constants, so null is the only token an exception can hold.
     */
    public enum ForgotPasswordCallMessageToken {
    }

    /** Thrown when the RGW call fails. */
    public static final class ForgotPasswordCallException extends GatewayCallException {

        private final ForgotPasswordCallErrorCode errorCode;
        private final ForgotPasswordCallMessageToken messageToken;

        public ForgotPasswordCallException(final ForgotPasswordCallErrorCode aErrorCode) {
            errorCode = aErrorCode;
            messageToken = null;
        }

        public ForgotPasswordCallException(final ForgotPasswordCallErrorCode aErrorCode, final Exception aCause) {
            super(aCause);
            errorCode = aErrorCode;
            messageToken = null;
        }

        /**
         * Keeps the reply's errorTokens object so that getErrorKeys can list the rejected fields;
         * a null aErrors gives an empty key list.
         */
        public ForgotPasswordCallException(
                final ForgotPasswordCallErrorCode aErrorCode,
                final AmfObject aErrors,
                final ForgotPasswordCallMessageToken aToken
        ) {
            super(aErrors);
            errorCode = aErrorCode;
            messageToken = aToken;
        }

        public final ForgotPasswordCallErrorCode getErrorCode() {return errorCode;}

        @Override
        public final String toString() {
            // Appends the code to the base text. A reply-error exception reads as the Throwable
            // text, then the errors object, then for example ":
            // ForgotPasswordCallInvalidUserName".
            return String.format("%s: %s", super.toString(), errorCode);
        }
    }

    /**
     * Not final because forgotPasswordFuture replaces it with a callback that completes a future.
     */
    private ForgotPasswordCallback callback;
    /**
     * When this is null, callbacks run inline on the thread that delivers the gateway result.
     */
    private Executor executor;

    /**
     * Leaves both callback and executor null, which is the state forgotPasswordFuture requires.
     */
    public ForgotPasswordCall() {
        this(null, null);
    }

    public ForgotPasswordCall(final ForgotPasswordCallback aCallback) {
        this(aCallback, null);
    }

    public ForgotPasswordCall(final ForgotPasswordCallback aCallback, final Executor aExecutor) {
        callback = aCallback;
        executor = aExecutor;
    }

    private AmfObject buildParams(
            final String aUserName,
            final String aEmail,
            final String aCaptchaText,
            final String aCaptchaId,
            final Optional<String> aSiteSession
    ) {
        // Starts from the defaults supplied by GatewayBase and then adds the call-specific string
        // keys.
        final AmfObject params = createDefaultParams();
        params.chainString("locale", GWUtil.getFixedupLocale().toString());
        params.chainString("userName", aUserName);
        params.chainString("email", aEmail);
        params.chainString("captchaText", aCaptchaText);
        params.chainString("captchaId", aCaptchaId);

        // An absent session leaves the key out of the request entirely rather than sending an
        // empty value.
        if (aSiteSession.isPresent())
            params.chainString("siteSession", aSiteSession.get());

        return params;
    }

    /**
     * Returns normally only when the reply has no error object and has a BOOL success that is
     * true. For example, error code "201" throws ForgotPasswordCallInvalidUserName, code "500"
     * logs a warning and throws InvalidResponse, and {success:false} throws Unsuccessful.
     */
    private static void checkResponse(final AmfObject aResponse) throws ForgotPasswordCallException {
        final AmfObject error = aResponse.chainExtract("error");
        if (error != null) {
            // errorTokens is read from the top level of the reply, not from inside the error
            // object. It is attached to the exception so callers can use getErrorKeys.
            final AmfObject errorTokens = aResponse.chainExtract("errorTokens");
            final String errorCode = error.chainExtractString("code");
            // "201" is the only error code mapped to a specific error; any other code falls
            // through to the generic InvalidResponse below.
            if (errorCode.equals("201"))
                throw new ForgotPasswordCallException(
                        ForgotPasswordCallErrorCode.ForgotPasswordCallInvalidUserName,
                        errorTokens,
                        null
                );

            log.warn("Unknown error code: {}", errorCode);
            throw new ForgotPasswordCallException(ForgotPasswordCallErrorCode.InvalidResponse, errorTokens, null);
        }

        final AmfObject success = aResponse.chainExtract("success");
        // Only a success value of type BOOL counts. A value of any other type is treated as absent,
        // so it is logged as missing and then reported as Unsuccessful.
        final boolean successExists = success != null && success.type == AmfValue.BOOL;
        if (successExists && success.boolValue)
            return;

        // A BOOL false is an ordinary refusal and is thrown without logging; only an absent flag
        // is logged first.
        if (!successExists)
            log.error("GW response has no \"success\" field: {}", aResponse);

        throw new ForgotPasswordCallException(ForgotPasswordCallErrorCode.Unsuccessful);
    }

    /**
     * Synchronous operation that blocks the caller.
     */
    public final void forgotPassword(
            final String aUserName,
            final String aEmail,
            final String aCaptchaText,
            final String aCaptchaId,
            final Optional<String> aSiteSession
    ) throws ForgotPasswordCallException {
        // Blocks on callRGWSecure. A GatewayException is wrapped as HttpError with the original as
        // its cause, while exceptions from checkResponse propagate unchanged.
        final AmfObject params = buildParams(aUserName, aEmail, aCaptchaText, aCaptchaId, aSiteSession);

        final AmfObject response;
        try {
            response = callRGWSecure("Velbedex.forgotPassword", params);
        } catch (final GatewayException e) {
            throw new ForgotPasswordCallException(ForgotPasswordCallErrorCode.HttpError, e);
        }

        checkResponse(response);
    }

    /**
     * With no executor, the callback runs on whichever thread invoked the gateway listener;
     * otherwise it is queued on the executor.
     */
    private void notifySuccess() {
        if (executor == null) {
            callback.onSuccess();
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess();
                }
            });
        }
    }

    /**
     * Dispatches the same way as notifySuccess and passes the given exception object straight to
     * onFailure.
     */
    private void notifyFailure(final ForgotPasswordCallException aException) {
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
    public final void forgotPasswordAsync(
            final String aUserName,
            final String aEmail,
            final String aCaptchaText,
            final String aCaptchaId,
            final Optional<String> aSiteSession
    ) {
        // Returns as soon as the request is handed to callRGWSecure. Each listener invocation then
        // triggers one notification, either success or failure.
        final AmfObject params = buildParams(aUserName, aEmail, aCaptchaText, aCaptchaId, aSiteSession);

        callRGWSecure("Velbedex.forgotPassword", params, new OnGatewayResultListener() {
            @Override
            public void onGatewayResult(final AmfObject aResponse) {
                try {
                    checkResponse(aResponse);
                } catch (final ForgotPasswordCallException e) {
                    notifyFailure(e);
                    // This return keeps notifySuccess from also firing after a failure has been
                    // reported.
                    return;
                }

                notifySuccess();
            }

            @Override
            public void onGatewayException(final GatewayException aException) {
                notifyFailure(new ForgotPasswordCallException(ForgotPasswordCallErrorCode.HttpError, aException));
            }
        });
    }

    /**
     * Asynchronous operation that can be used with Futures.
     */
    public final ListenableFuture<Void> forgotPasswordFuture(
            final String aUserName,
            final String aEmail,
            final String aCaptchaText,
            final String aCaptchaId,
            final Optional<String> aSiteSession
    ) {
        // Both fields must be unset, so this works only on an instance built with the no-argument
        // constructor. A second call on the same instance fails here, because the first call
        // installs a callback.
        Preconditions.checkState(callback == null);
        Preconditions.checkState(executor == null);

        final SettableFuture<Void> future = SettableFuture.create();

        // Success completes the future with null, since Void carries no value; failure completes
        // it with the call exception.
        this.callback = new ForgotPasswordCallback() {
            @Override
            public void onSuccess() {
                future.set(null);
            }

            @Override
            public void onFailure(final ForgotPasswordCallException aException) {
                future.setException(aException);
            }
        };

        // Called only after the callback is in place, so a result delivered straight away still
        // reaches the future.
        forgotPasswordAsync(aUserName, aEmail, aCaptchaText, aCaptchaId, aSiteSession);

        return future;
    }
}
