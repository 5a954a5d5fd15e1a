/*
 * Fetches a Facebook app id and secret from the gateway by sending a request tagged with the
 * current locale. The reply becomes either a FacebookCredentials value or a typed exception.
 * buildParams and parseResponse are shared by every entry point, so blocking, callback and future
 * callers all see the same success and error rules. The callback path delivers through
 * dispatchResult or dispatchError, which read the callback and executor fields. The future path
 * fills the callback field itself before starting the request, so it needs an instance constructed
 * without a callback or an executor.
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
 * Wraps the "Velbedex.getFacebookConnectCredentials" gateway call in three forms: blocking
 * (getCredentials), callback (requestCredentials) and future (getCredentialsFuture). Each instance
 * holds one callback and one executor.
 */
public final class GetFacebookConnectCredentialsCall extends GatewayBase {

    /**
     * Leaves both callback and executor null. Such an instance suits getCredentials or a single
     * getCredentialsFuture call, while requestCredentials needs a callback to deliver to.
     */
    public GetFacebookConnectCredentialsCall()
    {
        this(null, null);
    }

    public GetFacebookConnectCredentialsCall(FacebookCredentialsCallback cb)
    {
        this(cb, null);
    }

    /**
     * With a null executor, results run inline on whichever thread invokes the gateway listener. A
     * non-null executor receives each delivery as a Runnable.
     */
    public GetFacebookConnectCredentialsCall(FacebookCredentialsCallback cb, Executor ex)
    {
        callback = cb;
        executor = ex;
    }

    /**
     * Not fixed after construction: getCredentialsFuture overwrites it with its own adapter.
     */
    private FacebookCredentialsCallback callback;
    private Executor executor;
    private static final Logger log = LoggerFactory.getLogger(GetFacebookConnectCredentialsCall.class);

    public static enum GetFacebookConnectCredentialsCallMessageToken {

    }

    /**
     * HttpError wraps transport failures from callRGWSecure. InvalidResponse covers gateway error
     * items and success replies that cannot be read. Unsuccessful covers a success flag that is
     * missing, non-boolean or false.
     */
    public static enum GetFacebookConnectCredentialsCallErrorCode {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse
    }

    public static final class GetFacebookConnectCredentialsCallException extends GatewayCallException {

        public GetFacebookConnectCredentialsCallException(GetFacebookConnectCredentialsCallErrorCode errorCode)
        {
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        public GetFacebookConnectCredentialsCallException(GetFacebookConnectCredentialsCallErrorCode errorCode, Exception cause)
        {
            super(cause);
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        /**
         * Used for gateway error items: the response's errorTokens object goes to the base
         * exception, and messageToken may be null.
         */
        public GetFacebookConnectCredentialsCallException(GetFacebookConnectCredentialsCallErrorCode errorCode, AmfObject errorTokens, GetFacebookConnectCredentialsCallMessageToken messageToken)
        {
            super(errorTokens);
            this.errorCode = errorCode;
            this.messageToken = messageToken;
        }

        public final GetFacebookConnectCredentialsCallErrorCode getErrorCode()
        {
            return errorCode;
        }

        /**
         * Appends the error code to the base description, giving text that ends in ": HttpError",
         * for example.
         */
        public final String toString()
        {
            return String.format("%s: %s",
                                 super.toString(),
                                 errorCode);
        }

        private final GetFacebookConnectCredentialsCallErrorCode errorCode;

        private final GetFacebookConnectCredentialsCallMessageToken messageToken;
    }

    public static interface FacebookCredentialsCallback {

        public abstract void onError(GetFacebookConnectCredentialsCallException getfacebookconnectcredentialscallexception);

        public abstract void onResult(FacebookCredentials facebookcredentials);
    }

    public static final class FacebookCredentials {

        @Override
        public final String toString()
        {
            return MoreObjects.toStringHelper(this).add("appId", appId).add("appSecret", appSecret).toString();
        }

        public String appId;
        public String appSecret;
    }


    /**
     * Starts from the base class's default parameters and adds only the locale string from GWUtil;
     * this call takes no other arguments.
     */
    private AmfObject buildParams()
    {
        AmfObject params = createDefaultParams();
        params.chainString("locale", GWUtil.getFixedupLocale().toString());

        return params;
    }

    /**
     * Checks in a fixed order. An error item overrides everything, then the success flag is
     * checked, and appId and appSecret are read only when success is a boolean true.
     */
    private static FacebookCredentials parseResponse(AmfObject gwResponse)
            throws GetFacebookConnectCredentialsCallException
    {
        boolean responseIsSuccessful;

        AmfObject errorItem = gwResponse.chainExtract("error");
        // Any error item, whatever its code, is logged as unknown and thrown as InvalidResponse
        // with the response's errorTokens attached.
        if (errorItem != null) {
            AmfObject errorTokens = gwResponse.chainExtract("errorTokens");

            String codeString = errorItem.chainExtractString("code");
            {
                log.warn("Unknown error code: {}", codeString);

                throw new GetFacebookConnectCredentialsCallException(GetFacebookConnectCredentialsCallErrorCode.InvalidResponse, errorTokens, null);
            }
        }

        AmfObject successParam = gwResponse.chainExtract("success");
        // The flag counts only when the field exists and has AMF boolean type. A success field of
        // any other type is treated as absent.
        responseIsSuccessful = successParam != null && successParam.type == AmfValue.BOOL;
        if (responseIsSuccessful && successParam.boolValue) {
            // Any exception while reading the two fields, such as calling stringValue on a missing
            // one, dumps the whole response to the log. It then becomes InvalidResponse carrying
            // the cause.
            try {
                FacebookCredentials result_credentials = new FacebookCredentials();

                String appId = gwResponse.chainExtract("appId").stringValue();
                String appSecret = gwResponse.chainExtract("appSecret").stringValue();

                result_credentials.appId = appId;
                result_credentials.appSecret = appSecret;

                return result_credentials;
            }
            catch (Exception e) {
                AmfObject.chainDump(log, gwResponse);
                throw new GetFacebookConnectCredentialsCallException(GetFacebookConnectCredentialsCallErrorCode.InvalidResponse, e);
            }
        }
        // Reached both for a missing or non-boolean flag and for an explicit false. Only the
        // former is logged, and both throw Unsuccessful.
        if (!responseIsSuccessful) {
            log.error("GW response has no \"success\" field: {}", gwResponse);
        }
        throw new GetFacebookConnectCredentialsCallException(GetFacebookConnectCredentialsCallErrorCode.Unsuccessful);
    }

    /**
     * Blocks until the gateway answers. A GatewayException becomes HttpError, and parse failures
     * propagate unchanged from parseResponse.
     */
    public final FacebookCredentials getCredentials()
            throws GetFacebookConnectCredentialsCallException
    {
        AmfObject request = buildParams();

        AmfObject gwResponse;
        try {
            gwResponse = callRGWSecure("Velbedex.getFacebookConnectCredentials", request);
        }
        catch (GatewayException e) {
            throw new GetFacebookConnectCredentialsCallException(GetFacebookConnectCredentialsCallErrorCode.HttpError, e);
        }

        return parseResponse(gwResponse);
    }

    /**
     * With no executor the callback runs inside the gateway listener. Otherwise it is queued and
     * may run after the listener has returned.
     */
    private void dispatchResult(final FacebookCredentials credentials)
    {
        if (executor == null) {
            callback.onResult(credentials);
        } else {
            executor.execute(new Runnable() {

                public final void run()
                {
                    callback.onResult(credentials);
                }
            });
        }
    }

    /**
     * Follows the same threading rule as dispatchResult, so successes and failures reach the
     * callback on the same executor.
     */
    private void dispatchError(final GetFacebookConnectCredentialsCallException e)
    {
        if (executor == null) {
            callback.onError(e);
        } else {
            executor.execute(new Runnable() {

                public final void run()
                {
                    callback.onError(e);
                }
            });
        }
    }

    /**
     * Returns before the reply arrives. Each listener invocation leads to exactly one
     * dispatchResult or dispatchError.
     */
    public final void requestCredentials()
    {
        AmfObject request = buildParams();

        callRGWSecure("Velbedex.getFacebookConnectCredentials", request, new OnGatewayResultListener() {

            @Override
            public void onGatewayResult(AmfObject gwResponse)
            {
                FacebookCredentials credentials;
                try {
                    credentials = parseResponse(gwResponse);
                }
                catch (GetFacebookConnectCredentialsCallException e) {
                    dispatchError(e);
                    return;
                }
                dispatchResult(credentials);
            }

            @Override
            public void onGatewayException(GatewayException e)
            {
                dispatchError(new GetFacebookConnectCredentialsCallException(GetFacebookConnectCredentialsCallErrorCode.HttpError, e));
            }
        });
    }

    /**
     * Both fields must be null on entry. After the first call the callback field is set, so a
     * second call on the same instance fails the state check. The adapter is installed before the
     * request is sent, so an immediate reply cannot find the callback null.
     */
    public final ListenableFuture<FacebookCredentials> getCredentialsFuture()
    {
        Preconditions.checkState(callback == null);
        Preconditions.checkState(executor == null);

        final SettableFuture future = SettableFuture.create();

        // Adapts the callback interface onto the future. A result completes it normally, and an
        // error completes it exceptionally with the typed exception.
        callback = new FacebookCredentialsCallback() {

            public void onResult(FacebookCredentials credentials)
            {
                future.set(credentials);
            }

            public void onError(GetFacebookConnectCredentialsCallException e)
            {
                future.setException(e);
            }
        };

        requestCredentials();

        return future;
    }
}
