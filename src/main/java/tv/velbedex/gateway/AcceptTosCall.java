/*
 * Sends a terms-of-service acceptance for a user name and session id to the gateway method named
 * in sfUrl, and turns the reply into either success or an AcceptTosCallException. All three entry
 * points build the same request through createParams and judge the reply with checkResult.
 * acceptTos throws to its caller. acceptTosAsync reports through the stored listener, possibly via
 * the executor. acceptTosFuture installs its own listener and then delegates to acceptTosAsync.
 * The listener and executor fields are the shared state; they are set by a constructor, or the
 * listener once by acceptTosFuture.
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
 * Wraps the Velbedex.registerMobileTosAccept gateway call in blocking, listener-based and
 * future-based forms.
 */
public final class AcceptTosCall extends GatewayBase
{

    private static final Logger LOG = LoggerFactory.getLogger(AcceptTosCall.class);

    /**
     * Receives the outcome of acceptTosAsync. notifySuccess and notifyFailure call it directly, so
     * it must be set, by a constructor or by acceptTosFuture, before an async result arrives.
     */
    private AcceptTosCallListener listener;

    /**
     * When null, listener callbacks run on whichever thread delivers the gateway result; otherwise
     * each callback is handed to this executor as a Runnable.
     */
    private Executor executor;

    public interface AcceptTosCallListener
    {
        public void onSuccess();

        public void onFailure(AcceptTosCallException error);
    }

    public static enum AcceptTosCallErrorCode
    {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse
    }

    public static enum AcceptTosCallMessageToken
    {
    }

    /**
     * Carries the error category for the caller; failures reported by the gateway also hand the
     * response's errorTokens object to the superclass.
     */
    public static final class AcceptTosCallException extends GatewayCallException
    {

        private final AcceptTosCallErrorCode errorCode;
        private final AcceptTosCallMessageToken messageToken;

        public AcceptTosCallException(AcceptTosCallErrorCode errorCode)
        {
            super();
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        public AcceptTosCallException(AcceptTosCallErrorCode errorCode, Exception e)
        {
            super(e);
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        public AcceptTosCallException(AcceptTosCallErrorCode errorCode, AmfObject errorTokens, AcceptTosCallMessageToken messageToken)
        {
            super(errorTokens);
            this.errorCode = errorCode;
            this.messageToken = messageToken;
        }

        public final AcceptTosCallErrorCode getErrorCode()
        {
            return errorCode;
        }

        @Override
        public final String toString()
        {
            // Appends the error code to the superclass text, so an HttpError wrapper prints as the
            // superclass string followed by ": HttpError".
            return String.format("%s: %s", super.toString(), errorCode);
        }

    }

    /**
     * Leaves both listener and executor null, which suits the blocking acceptTos or
     * acceptTosFuture, whose state checks require both to be null.
     */
    public AcceptTosCall()
    {
        this(null, null);
    }

    public AcceptTosCall(AcceptTosCallListener acceptTosListener)
    {
        this(acceptTosListener, null);
    }

    public AcceptTosCall(AcceptTosCallListener acceptTosListener, Executor executor)
    {
        this.listener = acceptTosListener;
        this.executor = executor;
    }

    /**
     * Starts from the base class's default parameters and adds locale, userName and sessionId; the
     * locale is read from GWUtil.getFixedupLocale on every call, so each request uses the locale
     * current at that moment.
     */
    private AmfObject createParams(String userName, String sessionId)
    {
        AmfObject params = createDefaultParams();
        params.chainString("locale", GWUtil.getFixedupLocale().toString());
        params.chainString("userName", userName);
        params.chainString("sessionId", sessionId);

        return params;
    }

    /**
     * Checks for an error object first, so an error wins even when success is also true. Otherwise
     * success must be present, of BOOL type and true. A reply of success false throws Unsuccessful
     * without logging, while a missing or non-boolean success field is logged before the same
     * exception is thrown.
     */
    private static void checkResult(AmfObject result) throws AcceptTosCallException
    {
        AmfObject errorObj = result.chainExtract("error");

        if (errorObj != null)
        {
            // No gateway error codes are mapped for this call, so every error object becomes
            // InvalidResponse; the errorTokens are kept for the caller.
            AmfObject errorTokens = result.chainExtract("errorTokens");
            String code = errorObj.chainExtractString("code");

            LOG.warn("Unknown error code: {}", code);
            throw new AcceptTosCallException(AcceptTosCallErrorCode.InvalidResponse, errorTokens, null);
        }

        AmfObject successObj = result.chainExtract("success");
        boolean checkFailed = (successObj == null || successObj.type != AmfValue.BOOL);

        // The short-circuit matters here: boolValue is read only when successObj exists and has
        // BOOL type.
        if (checkFailed || !successObj.boolValue)
        {
            if (checkFailed)
            {
                LOG.error("GW response has no \"success\" field: {}", result);
            }

            throw new AcceptTosCallException(AcceptTosCallErrorCode.Unsuccessful);
        }
    }

    /**
     * Synchronous form: a GatewayException is wrapped as HttpError with the original as cause, and
     * the method returns normally only if checkResult accepts the response.
     */
    public final void acceptTos(String userName, String sessionId) throws AcceptTosCallException
    {
        String sfUrl = "Velbedex.registerMobileTosAccept";
        AmfObject params = createParams(userName, sessionId);

        AmfObject result = null;

        try
        {
            result = callRGWSecure(sfUrl, params);
        }
        catch (GatewayException e)
        {
            throw new AcceptTosCallException(AcceptTosCallErrorCode.HttpError, e);
        }

        checkResult(result);
    }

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

    private void notifyFailure(final AcceptTosCallException e)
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
     * Returns at once; the outcome arrives later through notifySuccess or notifyFailure, with
     * exactly one listener callback for each gateway callback.
     */
    public final void acceptTosAsync(String userName, String sessionId)
    {
        String sfUrl = "Velbedex.registerMobileTosAccept";
        AmfObject params = createParams(userName, sessionId);

        callRGWSecure(sfUrl, params, new OnGatewayResultListener()
        {

            @Override
            public void onGatewayResult(AmfObject result)
            {

                try
                {
                    checkResult(result);
                }
                catch (AcceptTosCallException e)
                {
                    notifyFailure(e);
                    // Without this return, a rejected response would be reported as a failure and
                    // then also as a success.
                    return;
                }

                notifySuccess();
            }

            @Override
            public void onGatewayException(GatewayException e)
            {
                notifyFailure(new AcceptTosCallException(AcceptTosCallErrorCode.HttpError, e));
            }
        });
    }

    public final ListenableFuture<Void> acceptTosFuture(String userName, String sessionId)
    {
        // Both fields must be null, so only an instance built with the no-argument constructor
        // qualifies. The listener installed below stays set, so a second acceptTosFuture call on
        // the same instance fails this check.
        Preconditions.checkState(listener == null);
        Preconditions.checkState(executor == null);

        final SettableFuture<Void> future = SettableFuture.create();

        // Bridges listener callbacks to the future: success completes it with null, and failure
        // completes it exceptionally with the AcceptTosCallException. Because executor is null
        // here, the future completes on the thread that delivers the gateway result.
        listener = new AcceptTosCallListener()
        {

            @Override
            public void onSuccess()
            {
                future.set(null);
            }

            @Override
            public void onFailure(AcceptTosCallException error)
            {
                future.setException(error);
            }
        };

        acceptTosAsync(userName, sessionId);

        return future;
    }

}
