/*
 * Creates a user's channel through the gateway's Velbedex.createChannel method and turns the reply
 * into a UserChannel or a typed exception. createParams builds the request from the inherited
 * default parameters plus locale, user name, session id and title. parseResponse checks the error
 * object first, then the success flag, and only then reads the channel fields. The blocking call,
 * the listener-based callAsync and the future-based callAsyncF all share these two helpers. The
 * listener and executor fields decide where asynchronous outcomes are delivered, and callAsyncF
 * installs its own listener, so it needs an instance built without one.
 */
package tv.velbedex.velbedex.gateway;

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

public final class CreateChannelCall extends GatewayCall {

    private final static String TAG = "CreateChannelCall";

    public CreateChannelCall() {
        this(null, null);
    }

    public CreateChannelCall(CreateChannelCallResultListener listener) {
        this(listener, null);
    }

    public CreateChannelCall(CreateChannelCallResultListener listener, Executor executor) {
        this.listener = listener;
        this.executor = executor;
    }

    public static enum CreateChannelCallErrorCode {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse,
        CreateChannelCallInvalidTitle,
        CreateChannelCallAlreadyExists,
    }

    /**
     * Holder for the parsed channel; parseResponse throws instead of returning it when anything
     * fails, so a returned result always has channel set.
     */
    public static final class CreateChannelCallResult {
        public UserChannel channel;
    }

    public static final class CreateChannelCallException extends GatewayCallException {
        private final CreateChannelCallErrorCode errorCode;
        public CreateChannelCallException(CreateChannelCallErrorCode errorCode) {
            this.errorCode = errorCode;
        }
        public CreateChannelCallException(CreateChannelCallErrorCode errorCode, Exception cause) {
            super(cause);
            this.errorCode = errorCode;
        }
        /**
         * Used when the reply carries an error object; the sibling errors object, which may be
         * null, is kept so that getErrorKeys can list the offending fields.
         */
        public CreateChannelCallException(CreateChannelCallErrorCode errorCode, AmfObject errors) {
            super(errors);
            this.errorCode = errorCode;
        }

        public CreateChannelCallErrorCode getErrorCode() {
            return errorCode;
        }
    }

    public interface CreateChannelCallResultListener {
        void onCreateChannelCallResult(CreateChannelCallResult response);
        void onCreateChannelCallException(CreateChannelCallException e);
    }

    /**
     * Read by resultCallback and exceptionCallback: a null executor means the listener runs on
     * whatever thread delivers the gateway result.
     */
    private CreateChannelCallResultListener listener;
    private Executor executor;

    private AmfObject createParams(final String userName, final String sessionId, final String title) {
        ULog.v(TAG, " --- Creating request data...");
        AmfObject request = createDefaultParams();
        // An explicit locale on this call goes through GWUtil.fixupLocale; with none set,
        // GWUtil.getFixedupLocale supplies the value.
        request.chainString("locale", locale != null? GWUtil.fixupLocale(locale).toString() : GWUtil.getFixedupLocale().toString());
        request.chainString("userName", userName);
        request.chainString("sessionId", sessionId);
        request.chainString("channelTitle", title);
        return request;
    }

    /**
     * An error object decides the exception type before the success flag is looked at. For
     * example, a reply with error code E_ALREADY_EXISTS throws CreateChannelCallAlreadyExists with
     * the reply's errors attached, even if success is also true.
     */
    private static CreateChannelCallResult parseResponse(AmfObject response) throws CreateChannelCallException {
        AmfObject error = response.chainExtract("error");
        if (error != null) {
            AmfObject errors = response.chainExtract("errors");
            final String code = error.chainExtractString("code");
            if (code.equals("E_INVALID_TITLE")) {
                throw new CreateChannelCallException(CreateChannelCallErrorCode.CreateChannelCallInvalidTitle, errors);
            } else if (code.equals("E_ALREADY_EXISTS")) {
                throw new CreateChannelCallException(CreateChannelCallErrorCode.CreateChannelCallAlreadyExists, errors);
            } else {
                // Any code other than the two recognized ones is reported as InvalidResponse,
                // still carrying the errors object.
                throw new CreateChannelCallException(CreateChannelCallErrorCode.InvalidResponse, errors);
            }
        } else {
            AmfObject success = response.chainExtract("success");
            // The flag must be present, have type BOOL and be true. A missing flag counts as failure.
            if (success == null || success.type != AmfValue.BOOL || !success.boolValue) {
                throw new CreateChannelCallException(CreateChannelCallErrorCode.Unsuccessful);
            }
        }

        // Any failure while reading the channel, such as a missing channel object or a missing
        // required field, is wrapped as InvalidResponse with the original exception as cause.
        try {
            CreateChannelCallResult result = new CreateChannelCallResult();
            final AmfObject channel = response.chainExtract("channel");
            UserChannel userChannel = new UserChannel();
            // channelId, title, tinyUrl and rtmpUrl are read with chainExtract(...).stringValue(),
            // so if chainExtract yields null for an absent key, the dereference throws and the
            // outer catch rejects the whole reply.
            userChannel.channelId = channel.chainExtract("channelId").stringValue();
            userChannel.title = channel.chainExtract("title").stringValue();
            userChannel.channelDescription = channel.chainExtractString("description");
            userChannel.url = channel.chainExtractString("url");
            userChannel.tinyUrl = channel.chainExtract("tinyUrl").stringValue();
            userChannel.rtmpUrl = channel.chainExtract("rtmpUrl").stringValue();
            userChannel.ircServer = channel.chainExtractString("ircServer");
            userChannel.ircRoomName = channel.chainExtractString("ircRoomName");
            userChannel.socialStreamEnabled = channel.chainExtractBoolean("socialStreamEnabled");
            // The inner catch stops a missing or malformed socialChatSettings object from failing
            // the reply; in that case userChannel.socialChatSettings stays unset.
            try {
                AmfObject socialChatSettings = channel.chainExtract("socialChatSettings");
                SocialChatSettings obj = new SocialChatSettings();
                obj.prefix = socialChatSettings.chainExtractString("prefix");
                obj.suffix = socialChatSettings.chainExtractString("suffix");
                userChannel.socialChatSettings = obj;
            } catch (Exception e) {
                // social chat settings are optional
            }
            result.channel = userChannel;
            return result;
        } catch (Exception e) {
            throw new CreateChannelCallException(CreateChannelCallErrorCode.InvalidResponse, e);
        }
    }

    /**
     * Blocking form: a transport failure from the gateway becomes HttpError with the
     * GatewayException as cause, and every later outcome is decided by parseResponse.
     */
    public CreateChannelCallResult call(final String userName, final String sessionId, final String title)
            throws CreateChannelCallException {
        AmfObject request = createParams(userName, sessionId, title);
        ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);
        AmfObject response = null;
        try {
            response = call(GATEWAY_URL_RGW, "Velbedex.createChannel", request);
        } catch (GatewayException e) {
            throw new CreateChannelCallException(CreateChannelCallErrorCode.HttpError, e);
        }

        return parseResponse(response);
    }


    /**
     * Delivers on the executor when one was given, otherwise inline on the current thread; the
     * listener must be non-null by the time a reply arrives.
     */
    private void resultCallback(final CreateChannelCallResult result) {
        if (executor == null) {
            listener.onCreateChannelCallResult(result);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onCreateChannelCallResult(result);
                }
            });
        }
    }

    private void exceptionCallback(final CreateChannelCallException e) {
        if (executor == null) {
            listener.onCreateChannelCallException(e);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onCreateChannelCallException(e);
                }
            });
        }
    }

    /**
     * Non-blocking form: each parsed reply leads to either exceptionCallback or resultCallback.
     * The early return after exceptionCallback keeps resultCallback from also firing.
     */
    public void callAsync(final String userName, final String sessionId, final String title) {
        AmfObject request = createParams(userName, sessionId, title);
        ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW);
        call(GATEWAY_URL_RGW, "Velbedex.createChannel", request, new OnGatewayResultListener() {
            @Override
            public void onGatewayResult(AmfObject response) {
                final CreateChannelCallResult result;
                try {
                    result = parseResponse(response);
                } catch (CreateChannelCallException e) {
                    exceptionCallback(e);
                    return;
                }
                resultCallback(result);
            }

            @Override
            public void onGatewayException(GatewayException e) {
                exceptionCallback(new CreateChannelCallException(CreateChannelCallErrorCode.HttpError, e));
            }
        });
    }

    /**
     * Both checks throw IllegalStateException unless the instance was built with the no-argument
     * constructor and callAsyncF has not run on it yet, because this method overwrites listener
     * with one that completes the returned future. With no executor, the future completes on the
     * thread that delivers the gateway result.
     */
    public ListenableFuture<CreateChannelCallResult> callAsyncF(final String userName, final String sessionId, final String title) {
        Preconditions.checkState(listener == null);
        Preconditions.checkState(executor == null);
        final SettableFuture<CreateChannelCallResult> future = SettableFuture.create();
        listener = new CreateChannelCallResultListener() {
            @Override
            public void onCreateChannelCallResult(CreateChannelCallResult response) {
                future.set(response);
            }

            @Override
            public void onCreateChannelCallException(CreateChannelCallException e) {
                future.setException(e);
            }
        };
        callAsync(userName, sessionId, title);
        return future;
    }
}
