/*
 * Submits an email, a new password and a verification code to the gateway method named in sfUrl,
 * then maps the reply to success or to a ChangePasswordCallException with a specific error code.
 * createParams builds the request and checkResult judges the reply for all three entry points.
 * changePassword throws to its caller. changePasswordAsync reports through the stored listener,
 * possibly via the executor. changePasswordFuture wires a listener to a future before delegating
 * to changePasswordAsync. The listener and executor fields are the only mutable state.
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

/**
 * Wraps the Velbedex.changePassword gateway call, sending email, password and verification code, in
 * blocking, listener-based and future-based forms.
 */
public final class ChangePasswordCall extends GatewayBase
{

    private static final Logger LOG = LoggerFactory.getLogger(ChangePasswordCall.class);

    /**
     * Target of notifySuccess and notifyFailure. It is called without a null check, so it must be
     * set, by a constructor or by changePasswordFuture, before changePasswordAsync gets a result.
     */
    private ChangePasswordCallListener listener;

    /**
     * When null, callbacks run on the thread that delivers the gateway result; otherwise each one
     * is submitted to this executor.
     */
    private Executor executor;

    public interface ChangePasswordCallListener
    {
        public void onSuccess();

        public void onFailure(ChangePasswordCallException error);
    }

    public static enum ChangePasswordCallErrorCode
    {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse,
        ChangePasswordCallInvalidUserName,
        ChangePasswordCallInvalidVerificationCode
    }

    public static enum ChangePasswordCallMessageToken
    {
    }

    /**
     * Only failures built from a gateway error object carry that response's errorTokens; HttpError
     * wraps the GatewayException as its cause instead.
     */
    public static final class ChangePasswordCallException extends GatewayCallException
    {

        private final ChangePasswordCallErrorCode errorCode;
        private final ChangePasswordCallMessageToken messageToken;

        public ChangePasswordCallException(ChangePasswordCallErrorCode errorCode)
        {
            super();
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        public ChangePasswordCallException(ChangePasswordCallErrorCode errorCode, Exception e)
        {
            super(e);
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        public ChangePasswordCallException(ChangePasswordCallErrorCode errorCode, AmfObject errorTokens, ChangePasswordCallMessageToken messageToken)
        {
            super(errorTokens);
            this.errorCode = errorCode;
            this.messageToken = messageToken;
        }

        /**
         * Callers branch on this value, for example ChangePasswordCallInvalidVerificationCode when
         * the gateway answers with error code 303.
         */
        public final ChangePasswordCallErrorCode getErrorCode()
        {
            return errorCode;
        }

        @Override
        public final String toString()
        {
            // Appends the error code to the superclass text, so a rejected code prints as the
            // superclass string followed by ": ChangePasswordCallInvalidVerificationCode".
            return String.format("%s: %s", super.toString(), errorCode);
        }

    }

    /**
     * Leaves listener and executor null, as the blocking changePassword and the state checks in
     * changePasswordFuture require.
     */
    public ChangePasswordCall()
    {
        this(null, null);
    }

    public ChangePasswordCall(ChangePasswordCallListener changePasswordListener)
    {
        this(changePasswordListener, null);
    }

    public ChangePasswordCall(ChangePasswordCallListener changePasswordListener, Executor executor)
    {
        this.listener = changePasswordListener;
        this.executor = executor;
    }

    /**
     * Adds locale, email, password and verificationCode on top of the base class's default
     * parameters; the locale is read from GWUtil on every call.
     */
    private AmfObject createParams(String email, String password, String verificationCode)
    {
        AmfObject params = createDefaultParams();
        params.chainString("locale", GWUtil.getFixedupLocale().toString());
        params.chainString("email", email);
        params.chainString("password", password);
        params.chainString("verificationCode", verificationCode);

        return params;
    }

    /**
     * An error object takes precedence over the success field, so a reply carrying both is still
     * rejected.
     */
    private static void checkResult(AmfObject result) throws ChangePasswordCallException
    {
        AmfObject errorObj = result.chainExtract("error");

        if (errorObj != null)
        {
            AmfObject errorTokens = result.chainExtract("errorTokens");
            String code = errorObj.chainExtractString("code");

            // Gateway code 201 maps to ChangePasswordCallInvalidUserName and 303 to
            // ChangePasswordCallInvalidVerificationCode. Any other code, such as 404, is logged
            // and becomes InvalidResponse. The errorTokens are kept in every case.
            if (code.equals("201"))
            {
                throw new ChangePasswordCallException(ChangePasswordCallErrorCode.ChangePasswordCallInvalidUserName, errorTokens, null);
            }
            else if (code.equals("303"))
            {
                throw new ChangePasswordCallException(ChangePasswordCallErrorCode.ChangePasswordCallInvalidVerificationCode, errorTokens, null);
            }

            LOG.warn("Unknown error code: {}", code);
            throw new ChangePasswordCallException(ChangePasswordCallErrorCode.InvalidResponse, errorTokens, null);
        }

        AmfObject successObj = result.chainExtract("success");
        // Success must be a present BOOL that is true. A reply of success false throws
        // Unsuccessful without logging; a missing or mistyped field is logged first and then
        // throws the same.
        boolean checkFailed = (successObj == null || successObj.type != AmfValue.BOOL);

        // The short-circuit keeps boolValue from being read unless successObj exists and has BOOL
        // type.
        if (checkFailed || !successObj.boolValue)
        {
            if (checkFailed)
            {
                LOG.error("GW response has no \"success\" field: {}", result);
            }

            throw new ChangePasswordCallException(ChangePasswordCallErrorCode.Unsuccessful);
        }
    }

    /**
     * Synchronous form: a GatewayException becomes HttpError with the original as cause, and the
     * method returns normally only if checkResult accepts the reply.
     */
    public final void changePassword(String email, String password, String verificationCode) throws ChangePasswordCallException
    {
        String sfUrl = "Velbedex.changePassword";
        AmfObject params = createParams(email, password, verificationCode);

        AmfObject result = null;

        try
        {
            result = callRGWSecure(sfUrl, params);
        }
        catch (GatewayException e)
        {
            throw new ChangePasswordCallException(ChangePasswordCallErrorCode.HttpError, e);
        }

        checkResult(result);
    }

    /**
     * Runs the callback inline when executor is null; otherwise it is queued on the executor, so
     * the listener may run after changePasswordAsync's gateway callback has returned.
     */
    private void notifySuccess()
    {
        if (executor == null)
        {
            listener.onSuccess();
        }
        else
        {
            executor.execute(new Runnable()
            {

                @Override
                public void run()
                {
                    listener.onSuccess();
                }
            });
        }
    }

    private void notifyFailure(final ChangePasswordCallException e)
    {
        if (executor == null)
        {
            listener.onFailure(e);
        }
        else
        {
            executor.execute(new Runnable()
            {

                @Override
                public void run()
                {
                    listener.onFailure(e);
                }
            });
        }
    }

    /**
     * Returns at once; each gateway callback leads to exactly one listener callback, failure for a
     * rejected reply or a transport exception, and success otherwise.
     */
    public final void changePasswordAsync(String email, String password, String verificationCode)
    {
        String sfUrl = "Velbedex.changePassword";
        AmfObject params = createParams(email, password, verificationCode);

        callRGWSecure(sfUrl, params, new OnGatewayResultListener()
        {

            @Override
            public void onGatewayResult(AmfObject result)
            {

                try
                {
                    checkResult(result);
                }
                catch (ChangePasswordCallException e)
                {
                    notifyFailure(e);
                    // Stops a rejected reply from also being reported as a success.
                    return;
                }

                notifySuccess();
            }

            @Override
            public void onGatewayException(GatewayException e)
            {
                notifyFailure(new ChangePasswordCallException(ChangePasswordCallErrorCode.HttpError, e));
            }
        });
    }

    public final ListenableFuture<Void> changePasswordFuture(String email, String password, String verificationCode)
    {
        // Requires an instance built with the no-argument constructor. The listener installed
        // below stays set, so calling changePasswordFuture twice on one instance fails this check.
        Preconditions.checkState(listener == null);
        Preconditions.checkState(executor == null);

        final SettableFuture<Void> future = SettableFuture.create();

        // Success completes the future with null, and failure completes it exceptionally with the
        // ChangePasswordCallException. With no executor, completion happens on the thread that
        // delivers the gateway result.
        listener = new ChangePasswordCallListener()
        {

            @Override
            public void onSuccess()
            {
                future.set(null);
            }

            @Override
            public void onFailure(ChangePasswordCallException error)
            {
                future.setException(error);
            }
        };

        changePasswordAsync(email, password, verificationCode);

        return future;
    }

}
