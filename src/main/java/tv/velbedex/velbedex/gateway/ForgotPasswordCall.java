/*
 * Starts a password reset through the gateway's Velbedex.forgotPassword method, sending the user
 * name and captcha answer, plus a site session when one is supplied. createParams builds the
 * request, and parseResponse only validates the reply: there is no payload, so success means
 * returning without an exception. The blocking call, the listener-based callAsync and the
 * future-based callAsyncF share these helpers, and the asynchronous paths hand their outcome to
 * resultCallback or exceptionCallback. Those two read the listener and executor fields, and
 * callAsyncF replaces the listener, so it needs an instance built without one.
 */
package tv.velbedex.velbedex.gateway;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.concurrent.Executor;

import tv.velbedex.library.player.impl.GWUtil;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.gateway.OnGatewayResultListener;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.rtmp.AmfValue;
import tv.velbedex.library.player.impl.util.ULog;

public final class ForgotPasswordCall extends GatewayCall {

    private final static String TAG = "ForgotPasswordCall";

    public ForgotPasswordCall() {
        this(null, null);
    }

    public ForgotPasswordCall(ForgotPasswordCallResultListener listener) {
        this(listener, null);
    }

    public ForgotPasswordCall(ForgotPasswordCallResultListener listener, Executor executor) {
        this.listener = listener;
        this.executor = executor;
    }

    public enum ForgotPasswordCallErrorCode {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse,
        ForgotPasswordCallInvalidUserName,
    }

    /**
     * Carries the error code and, for server-reported errors, the reply's errors object so that
     * getErrorKeys can name the rejected fields.
     */
    public static final class ForgotPasswordCallException extends GatewayCallException {
        private final ForgotPasswordCallErrorCode errorCode;
        public ForgotPasswordCallException(ForgotPasswordCallErrorCode errorCode) {
            this.errorCode = errorCode;
        }
        public ForgotPasswordCallException(ForgotPasswordCallErrorCode errorCode, Exception cause) {
            super(cause);
            this.errorCode = errorCode;
        }
        public ForgotPasswordCallException(ForgotPasswordCallErrorCode errorCode, AmfObject errors) {
            super(errors);
            this.errorCode = errorCode;
        }

        public ForgotPasswordCallErrorCode getErrorCode() {
            return errorCode;
        }
    }

    /**
     * The success callback takes no arguments because a successful reply carries nothing that
     * parseResponse extracts.
     */
    public interface ForgotPasswordCallResultListener {
        void onForgotPasswordCallResult();
        void onForgotPasswordCallException(ForgotPasswordCallException e);
    }

    private ForgotPasswordCallResultListener listener;
    private Executor executor;

    /**
     * siteSession must be an Optional instance rather than null, since isPresent is called on it;
     * when it is absent, the siteSession key is left out of the request entirely.
     */
    private AmfObject createParams(final String userName,
                                   final String captchaText, final String captchaId,
                                   final Optional<String> siteSession) {
        ULog.v(TAG, " --- Creating request data...");
        AmfObject request = createDefaultParams();
        // An explicit locale on this call goes through GWUtil.fixupLocale; otherwise
        // GWUtil.getFixedupLocale supplies the value.
        request.chainString("locale", locale != null? GWUtil.fixupLocale(locale).toString() : GWUtil.getFixedupLocale().toString());
        request.chainString("userName", userName);
        request.chainString("captchaText", captchaText);
        request.chainString("captchaId", captchaId);
        if (siteSession.isPresent()) {
            request.chainString("siteSession", siteSession.get());
        }
        return request;
    }

    /**
     * The error object wins over the success flag. With no error, the flag must be present, type BOOL
     * and true, or Unsuccessful is thrown.
     */
    private static void parseResponse(AmfObject response) throws ForgotPasswordCallException {
        AmfObject error = response.chainExtract("error");
        if (error != null) {
            // The errors object is fetched before the code is inspected so that both exception
            // branches below carry it.
            AmfObject errors = response.chainExtract("errors");
            final String code = error.chainExtractString("code");
            if (code.equals("201")) { // invalid user name
                throw new ForgotPasswordCallException(ForgotPasswordCallErrorCode.ForgotPasswordCallInvalidUserName, errors);
            } else {
                // Every code other than 201 is reported as InvalidResponse with the errors object
                // attached.
                throw new ForgotPasswordCallException(ForgotPasswordCallErrorCode.InvalidResponse, errors);
            }
        } else {
            AmfObject success = response.chainExtract("success");
            if (success == null || success.type != AmfValue.BOOL || !success.boolValue) {
                throw new ForgotPasswordCallException(ForgotPasswordCallErrorCode.Unsuccessful);
            }
        }

    }

    /**
     * Returns normally only when the reply passed parseResponse; a transport failure surfaces as
     * HttpError with the GatewayException as cause.
     */
    public void call(final String userName,
                     final String captchaText, final String captchaId,
                     final Optional<String> siteSession)
            throws ForgotPasswordCallException {
        AmfObject request = createParams(userName, captchaText, captchaId, siteSession);
        ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);
        AmfObject response = null;
        try {
            response = call(GATEWAY_URL_RGW, "Velbedex.forgotPassword", request);
        } catch (GatewayException e) {
            throw new ForgotPasswordCallException(ForgotPasswordCallErrorCode.HttpError, e);
        }

        parseResponse(response);
    }


    /**
     * Runs the listener inline when no executor was given, otherwise posts it to the executor; the
     * listener must be non-null when the reply arrives.
     */
    private void resultCallback() {
        if (executor == null) {
            listener.onForgotPasswordCallResult();
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onForgotPasswordCallResult();
                }
            });
        }
    }

    private void exceptionCallback(final ForgotPasswordCallException e) {
        if (executor == null) {
            listener.onForgotPasswordCallException(e);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onForgotPasswordCallException(e);
                }
            });
        }
    }

    /**
     * Non-blocking form: a reply that parseResponse rejects goes to exceptionCallback and returns
     * early, so resultCallback fires only for an accepted reply.
     */
    public void callAsync(final String userName,
                          final String captchaText, final String captchaId,
                          final Optional<String> siteSession) {
        AmfObject request = createParams(userName, captchaText, captchaId, siteSession);
        ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);
        call(GATEWAY_URL_RGW, "Velbedex.forgotPassword", request, new OnGatewayResultListener() {
            @Override
            public void onGatewayResult(AmfObject response) {
                try {
                    parseResponse(response);
                } catch (ForgotPasswordCallException e) {
                    exceptionCallback(e);
                    return;
                }
                resultCallback();
            }

            // Transport failures take the same HttpError wrapping as in the blocking call, so
            // callers see one exception type on every path.
            @Override
            public void onGatewayException(GatewayException e) {
                exceptionCallback(new ForgotPasswordCallException(ForgotPasswordCallErrorCode.HttpError, e));
            }
        });
    }

    /**
     * Both checks throw IllegalStateException unless the instance came from the no-argument
     * constructor and callAsyncF has not run on it before, because the listener installed here
     * completes the future.
     */
    public ListenableFuture<Void> callAsyncF(final String userName,
                                             final String captchaText, final String captchaId,
                                             final Optional<String> siteSession) {
        Preconditions.checkState(listener == null);
        Preconditions.checkState(executor == null);
        final SettableFuture<Void> future = SettableFuture.create();
        listener = new ForgotPasswordCallResultListener() {
            @Override
            public void onForgotPasswordCallResult() {
                // The future is Void, so success is signalled by completing it with null.
                future.set(null);
            }

            @Override
            public void onForgotPasswordCallException(ForgotPasswordCallException e) {
                future.setException(e);
            }
        };
        callAsync(userName, captchaText, captchaId, siteSession);
        return future;
    }
}
