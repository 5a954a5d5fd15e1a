/*
 * Sends a registration request to the gateway and turns the reply into either a normal return or a
 * RegisterUserCallException that carries an error code. Each entry point first packs its arguments
 * with buildParams, and checkResponse then decides the outcome. The blocking method throws that
 * exception directly. The callback method passes the verdict to notifySuccess or notifyFailure,
 * which call the stored listener either inline or on the stored executor. The future method
 * installs its own listener and then reuses the callback path, so listener and executor must both
 * be null before it runs.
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
 * Wraps the gateway method Velbedex.registerUser behind a synchronous, a listener-based and a
 * future-based entry point. All three share buildParams and checkResponse, so they sort replies
 * the same way.
 */
public final class RegisterUserCall extends GatewayBase {

    /**
     * For each gateway result or gateway exception, one of these two methods is called, on the
     * constructor's executor when one was given.
     */
    public static interface RegisterUserCallListener {
        public void onSuccess();
        public void onFailure(RegisterUserCallException e);
    }

    /**
     * Codes come from three places: HttpError wraps a GatewayException, and Unsuccessful comes
     * from a success field that is missing, not BOOL, or false. InvalidResponse and the three
     * RegisterUserCall codes come from the error code in the reply.
     */
    public static enum RegisterUserCallErrorCode {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse,
        RegisterUserCallValidationFailed,
        RegisterUserCallCaptchaRequired,
        RegisterUserCallInvalidFields,
    }

    /**
     * With no constants, a field of this type can only ever hold null.
     */
    public static enum RegisterUserCallMessageToken {
    }


    /**
     * Pairs a failure category with its cause. Depending on the constructor, that cause is
     * nothing, a nested exception, or the reply's errorTokens object.
     */
    public static final class RegisterUserCallException extends GatewayCallException {

        private final RegisterUserCallErrorCode errorCode;
        private final RegisterUserCallMessageToken messageToken;

        public RegisterUserCallException (RegisterUserCallErrorCode errorCode) {
            super();
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        public RegisterUserCallException (RegisterUserCallErrorCode errorCode, Exception nested) {
            super(nested);
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        /**
         * Used by checkResponse when the reply holds an error, and passes the reply's errorTokens
         * object on to the superclass.
         */
        public RegisterUserCallException (RegisterUserCallErrorCode errorCode, AmfObject errorTokens, RegisterUserCallMessageToken messageToken) {
            super(errorTokens);
            this.errorCode = errorCode;
            this.messageToken = messageToken;
        }

        public final RegisterUserCallErrorCode getErrorCode () {
            return errorCode;
        }

        @Override
        public final String toString () {
            // Appends the code name to the superclass text, for example ending in ":
            // RegisterUserCallCaptchaRequired".
            return String.format("%s: %s", super.toString(), errorCode);
        }

    }


    private static final Logger log = LoggerFactory.getLogger(RegisterUserCall.class);

    /**
     * Not final, because registerUserFuture replaces it with a listener that completes its future.
     */
    private RegisterUserCallListener listener;
    /**
     * Set only by the two-argument constructor.
     */
    private Executor executor;


    public RegisterUserCall () {

        this(null, null);

    }

    public RegisterUserCall (RegisterUserCallListener callListener) {

        this(callListener, null);

    }

    public RegisterUserCall (RegisterUserCallListener callListener, Executor callbackExecutor) {

        this.listener = callListener;
        this.executor = callbackExecutor;

    }


    /**
     * Starts from createDefaultParams and adds the current fixed-up locale and the call arguments.
     * siteSession is added only when present, so an empty Optional sends no siteSession key at
     * all.
     */
    private AmfObject buildParams (String email, String password, String captchaText, String captchaId, boolean isVerizon, Optional<String> siteSession) {

        final AmfObject params = createDefaultParams();

        params.chainString("locale", GWUtil.getFixedupLocale().toString());
        params.chainString("email", email);
        params.chainString("password", password);
        params.chainString("captchaText", captchaText);
        params.chainString("captchaId", captchaId);
        params.chainBool("isVerizon", isVerizon);

        if (siteSession.isPresent()) {
            params.chainString("siteSession", siteSession.get());
        }

        return params;

    }

    /**
     * The error field is checked before the success field, so a reply that carries both an error
     * and success true still throws.
     */
    private static void checkResponse (AmfObject responseFields) throws RegisterUserCallException {

        // Error Handling

        final RegisterUserCallMessageToken messageToken = null;
        final AmfObject error = responseFields.chainExtract("error");

        if (error != null) {

            final AmfObject errorTokens = responseFields.chainExtract("errorTokens");
            final String code = error.chainExtractString("code");

            // Known codes map to their own error code, so "301" becomes
            // RegisterUserCallInvalidFields. Any other code, say "E_OTHER", falls through to the
            // warning below and becomes InvalidResponse.
            if (code.equals("E_VALIDATION_FAILED")) {
                throw new RegisterUserCallException(RegisterUserCallErrorCode.RegisterUserCallValidationFailed, errorTokens, messageToken);
            } else if (code.equals("E_CAPTCHA_REQUIRED")) {
                throw new RegisterUserCallException(RegisterUserCallErrorCode.RegisterUserCallCaptchaRequired, errorTokens, messageToken);
            } else if (code.equals("301")) {
                throw new RegisterUserCallException(RegisterUserCallErrorCode.RegisterUserCallInvalidFields, errorTokens, messageToken);
            }

            log.warn("Unknown error code: {}", code);

            throw new RegisterUserCallException(RegisterUserCallErrorCode.InvalidResponse, errorTokens, messageToken);

        }

        // Success Check

        // Note: the following logic might throw random exceptions in some conditions,
        // like for type cast or null pointers.
        // However, it always throws a specific GatewayCallException when it comes to success check.

        final AmfObject success = responseFields.chainExtract("success");
        // Only a success field of type BOOL is read as a flag. A missing field or any other type
        // counts as failure.
        final boolean isSuccess = (success != null && success.type == AmfValue.BOOL);

        // A BOOL true returns normally, and a BOOL false throws Unsuccessful without logging. A
        // missing or non-BOOL field is logged as an error and also throws Unsuccessful.
        if (!isSuccess || !success.boolValue) {
            if (!isSuccess) {
                log.error("GW response has no \"success\" field: {}", responseFields);
            }
            throw new RegisterUserCallException(RegisterUserCallErrorCode.Unsuccessful);
        }

    }



    // Synchronous API

    public final void registerUser (String email, String password, String captchaText, String captchaId, boolean isVerizon, Optional<String> siteSession) throws RegisterUserCallException {

        final AmfObject params = buildParams(email, password, captchaText, captchaId, isVerizon, siteSession);

        final AmfObject responseFields;
        try {
            // Failures of the call itself surface as GatewayException and are rewrapped as
            // HttpError with the original nested. In that case checkResponse is never reached.
            responseFields = callRGWSecure("Velbedex.registerUser", params);
        } catch (GatewayException gatewayException) {
            throw new RegisterUserCallException(RegisterUserCallErrorCode.HttpError, gatewayException);
        }

        checkResponse(responseFields);

    }


    // Asynchronous API

    private void notifySuccess () {
        // A listener must already be installed, from a constructor or from registerUserFuture.
        // With no executor, the callback runs on the current thread; otherwise it is posted to the
        // executor as a Runnable.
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
     * Same dispatch rule as notifySuccess; the parameter is final so the posted Runnable can
     * capture it.
     */
    private void notifyFailure (final RegisterUserCallException registerUserCallException) {
        if (executor == null) {
            listener.onFailure(registerUserCallException);
        } else {
            executor.execute(new Runnable() {
                @Override public void run() {
                    listener.onFailure(registerUserCallException);
                }
            });
        }
    }

    public final void registerUserAsync (String email, String password, String captchaText, String captchaId, boolean isVerizon, Optional<String> siteSession) {

        final AmfObject params = buildParams(email, password, captchaText, captchaId, isVerizon, siteSession);

        // The reply is handled in the anonymous listener below, which applies the same
        // checkResponse rules as the blocking method.
        callRGWSecure("Velbedex.registerUser", params, new OnGatewayResultListener() {

            @Override public void onGatewayResult (AmfObject responseFields) {

                try {
                    checkResponse(responseFields);
                } catch (RegisterUserCallException exception) {
                    notifyFailure(exception);
                    // Returning here keeps notifySuccess from also firing, so each result produces
                    // exactly one callback.
                    return;
                }

                notifySuccess();

            }

            @Override public void onGatewayException (GatewayException gatewayException) {

                // Failures of the call itself never reach checkResponse; they are wrapped as
                // HttpError directly.
                notifyFailure(new RegisterUserCallException(RegisterUserCallErrorCode.HttpError, gatewayException));

            }

        });

    }


    // Future API

    public final ListenableFuture<Void> registerUserFuture (String email, String password, String captchaText, String captchaId, boolean isVerizon, Optional<String> siteSession) {

        // Both fields must be unset, so this works only on an instance built with the no-argument
        // constructor. It also works only once, because the assignment below fills listener and a
        // second call fails this check.
        Preconditions.checkState(listener == null);
        Preconditions.checkState(executor == null);

        final SettableFuture<Void> future = SettableFuture.create();

        // With executor null, these methods run inline on whichever thread delivers the gateway
        // callback and complete the future there. The future is set with null because its type is
        // Void.
        listener = new RegisterUserCallListener() {

            @Override public void onSuccess () {
                future.set(null);
            }

            @Override public void onFailure (RegisterUserCallException exception) {
                future.setException(exception);
            }

        };

        // All outcomes, including HttpError, reach the caller through the returned future.
        registerUserAsync(email, password, captchaText, captchaId, isVerizon, siteSession);

        return future;

    }

}
