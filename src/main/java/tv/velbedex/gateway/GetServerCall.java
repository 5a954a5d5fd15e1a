/*
 * Asks the gateway's Broadcaster.getServer method for an RTMP server URL for a channel and
 * session, optionally naming a server that already failed. buildParams assembles the request, and
 * parseResponse turns the reply into a ServerInfo or a GetServerCallException. That exception can
 * carry a message token parsed from the gateway's error item. getServer blocks, while
 * requestServer delivers through the stored callback and executor via dispatchResult and
 * dispatchError. getServerFuture replaces the callback with one that completes a future, then
 * starts requestServer.
 */
package tv.velbedex.gateway;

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

public final class GetServerCall extends GatewayBase {

    /**
     * No callback or executor: this suits getServer, or a single getServerFuture call.
     */
    public GetServerCall()
    {
        this(null, null);
    }

    public GetServerCall(ServerCallback cb)
    {
        this(cb, null);
    }

    /**
     * A non-null executor runs each callback delivery as a Runnable. With null, the callback runs
     * inline inside the gateway listener.
     */
    public GetServerCall(ServerCallback cb, Executor ex)
    {
        callback = cb;
        executor = ex;
    }

    private ServerCallback callback;
    private Executor executor;
    private static final Logger log = LoggerFactory.getLogger(GetServerCall.class);

    /**
     * Each constant holds the exact string the gateway sends in an error item's messageToken
     * field.
     */
    public static enum GetServerCallMessageToken {

        GetServerCallerrorMissingChannelOrSession("errorMissingChannelOrSession"),
        GetServerCallerrorAccountDeactivated("errorAccountDeactivated"),
        GetServerCallerrorBrandDeleted("errorBrandDeleted"),
        GetServerCallerrorDemoExpired("errorDemoExpired");

        /**
         * Linear search over the four constants by exact string match. An unknown string such as
         * "errorFoo" throws IllegalArgumentException, and so does null, since equals(null) is
         * false.
         */
        public static GetServerCallMessageToken fromTokenString(String tokenString)
        {
            for (GetServerCallMessageToken value : GetServerCallMessageToken.values()) {
                if (value.tokenString.equals(tokenString)) {
                    return value;
                }
            }

            throw new IllegalArgumentException("No such value found: " + tokenString);
        }

        private GetServerCallMessageToken(String tokenString)
        {
            this.tokenString = tokenString;
        }

        private final String tokenString;
    }

    /**
     * HttpError wraps transport failures, and Unsuccessful covers a success flag that is missing,
     * non-boolean or false. InvalidResponse covers any gateway error item and any success reply
     * whose serverUrl cannot be read.
     */
    public static enum GetServerCallErrorCode {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse
    }

    public static final class GetServerCallException extends GatewayCallException {

        public GetServerCallException(GetServerCallErrorCode errorCode)
        {
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        public GetServerCallException(GetServerCallErrorCode errorCode, Exception cause)
        {
            super(cause);
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        /**
         * Used for gateway error items. messageToken is null when the gateway sent an unrecognised
         * token.
         */
        public GetServerCallException(GetServerCallErrorCode errorCode, AmfObject errorTokens, GetServerCallMessageToken messageToken)
        {
            super(errorTokens);
            this.errorCode = errorCode;
            this.messageToken = messageToken;
        }

        public final GetServerCallErrorCode getErrorCode()
        {
            return errorCode;
        }

        public final String toString()
        {
            return String.format("%s: %s",
                                 super.toString(),
                                 errorCode);
        }

        /**
         * Null for exceptions built from a code alone or from a cause, and for error items whose
         * token was not recognised.
         */
        public final GetServerCallMessageToken getMessageToken()
        {
            return messageToken;
        }

        private final GetServerCallErrorCode errorCode;

        private final GetServerCallMessageToken messageToken;
    }

    public static interface ServerCallback {

        public abstract void onError(GetServerCallException getservercallexception);

        public abstract void onResult(ServerInfo serverinfo);
    }

    public static final class ServerInfo {

        @Override
        public final String toString()
        {
            return MoreObjects.toStringHelper(this).add("rtmpUrl", rtmpUrl).toString();
        }

        public String rtmpUrl;
    }


    /**
     * failedServer is added only when present. An empty Optional leaves the key out entirely
     * rather than sending an empty value.
     */
    private AmfObject buildParams(String channelCode, String sessionId, Optional<String> failedServer)
    {
        AmfObject params = createDefaultParams();
        params.chainString("locale", GWUtil.getFixedupLocale().toString());
        params.chainString("channelCode", channelCode);
        params.chainString("sessionId", sessionId);
        if (failedServer.isPresent()) {
            params.chainString("failedServer", failedServer.get());
        }

        return params;
    }

    /**
     * Checks the error item first, then the success flag, and reads serverUrl only after a boolean
     * true.
     */
    private static ServerInfo parseResponse(AmfObject gwResponse)
            throws GetServerCallException
    {
        boolean responseIsSuccessful;

        AmfObject errorItem = gwResponse.chainExtract("error");
        if (errorItem != null) {
            AmfObject errorTokens = gwResponse.chainExtract("errorTokens");

            String codeString = errorItem.chainExtractString("code");

            GetServerCallMessageToken messageToken = null;

            // An unrecognised messageToken string makes fromTokenString throw
            // IllegalArgumentException. That exception is swallowed, so messageToken stays null
            // and the error is still reported.
            try {
                String messageTokenString = errorItem.chainExtractString("messageToken");
                messageToken = GetServerCallMessageToken.fromTokenString(messageTokenString);
            }
            catch (IllegalArgumentException e) {
                // Ignore exceptions
            }

            {
                // Every error code, whatever its value, is logged as unknown. It is then thrown as
                // InvalidResponse together with the errorTokens and any parsed message token.
                log.warn("Unknown error code: {}", codeString);

                throw new GetServerCallException(GetServerCallErrorCode.InvalidResponse, errorTokens, messageToken);
            }
        }

        AmfObject successParam = gwResponse.chainExtract("success");
        // The flag must exist and be an AMF boolean. A flag of another type is treated like a
        // missing one.
        responseIsSuccessful = successParam != null && successParam.type == AmfValue.BOOL;
        if (responseIsSuccessful && successParam.boolValue) {
            try {
                ServerInfo result_server = new ServerInfo();

                // The gateway's "serverUrl" field becomes ServerInfo.rtmpUrl. If reading it
                // throws, the whole response is dumped to the log and the failure becomes
                // InvalidResponse with the cause.
                String rtmpUrl = gwResponse.chainExtract("serverUrl").stringValue();

                result_server.rtmpUrl = rtmpUrl;

                return result_server;
            }
            catch (Exception e) {
                AmfObject.chainDump(log, gwResponse);
                throw new GetServerCallException(GetServerCallErrorCode.InvalidResponse, e);
            }
        }
        // Only a missing or non-boolean flag is logged. An explicit false reaches the same
        // Unsuccessful without a log line.
        if (!responseIsSuccessful) {
            log.error("GW response has no \"success\" field: {}", gwResponse);
        }
        throw new GetServerCallException(GetServerCallErrorCode.Unsuccessful);
    }

    /**
     * Blocking: a GatewayException from the transport becomes HttpError, and every other failure
     * comes from parseResponse.
     */
    public final ServerInfo getServer(String channelCode, String sessionId, Optional<String> failedServer)
            throws GetServerCallException
    {
        AmfObject request = buildParams(channelCode, sessionId, failedServer);

        AmfObject gwResponse;
        try {
            gwResponse = callRGWSecure("Broadcaster.getServer", request);
        }
        catch (GatewayException e) {
            throw new GetServerCallException(GetServerCallErrorCode.HttpError, e);
        }

        return parseResponse(gwResponse);
    }

    /**
     * With no executor the callback runs within the gateway listener. Otherwise it is queued and
     * may run after the listener returns.
     */
    private void dispatchResult(final ServerInfo server)
    {
        if (executor == null) {
            callback.onResult(server);
        } else {
            executor.execute(new Runnable() {

                public final void run()
                {
                    callback.onResult(server);
                }
            });
        }
    }

    /**
     * Uses the same executor rule as dispatchResult, so errors and results follow one thread
     * policy.
     */
    private void dispatchError(final GetServerCallException e)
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
     * Returns before the reply. The listener turns each gateway reply or transport exception into
     * one delivery to the stored callback, which must be set by then.
     */
    public final void requestServer(String channelCode, String sessionId, Optional<String> failedServer)
    {
        AmfObject request = buildParams(channelCode, sessionId, failedServer);

        callRGWSecure("Broadcaster.getServer", request, new OnGatewayResultListener() {

            @Override
            public void onGatewayResult(AmfObject gwResponse)
            {
                ServerInfo server;
                try {
                    server = parseResponse(gwResponse);
                }
                catch (GetServerCallException e) {
                    dispatchError(e);
                    return;
                }
                dispatchResult(server);
            }

            @Override
            public void onGatewayException(GatewayException e)
            {
                dispatchError(new GetServerCallException(GetServerCallErrorCode.HttpError, e));
            }
        });
    }

    /**
     * Both fields must be null on entry. The adapter stored in the callback field makes any second
     * call fail the state check, so each instance serves one future. Installing the adapter before
     * requestServer keeps an immediate reply from reaching a null callback.
     */
    public final ListenableFuture<ServerInfo> getServerFuture(String channelCode, String sessionId, Optional<String> failedServer)
    {
        Preconditions.checkState(callback == null);
        Preconditions.checkState(executor == null);

        final SettableFuture future = SettableFuture.create();

        // Completes the future with the ServerInfo on success. On error it fails the future with
        // the GetServerCallException, keeping its error code and message token for the caller.
        callback = new ServerCallback() {

            public void onResult(ServerInfo server)
            {
                future.set(server);
            }

            public void onError(GetServerCallException e)
            {
                future.setException(e);
            }
        };

        requestServer(channelCode, sessionId, failedServer);

        return future;
    }
}
