/*
 * Fetches a user's account type, benefit list and premium membership details through the gateway's
 * Purchase.getUserBenefits method on the secure gateway URL. createParams builds the request from
 * the default parameters plus locale, user name and session id. parseResponse checks only the
 * success flag, with no error object lookup, then copies the fields into a
 * GetUserBenefitsCallResult. The blocking call, the listener-based callAsync and the future-based
 * callAsyncF share these helpers. Asynchronous outcomes go through resultCallback or
 * exceptionCallback, which use the listener and executor fields, and callAsyncF replaces the
 * listener.
 */
package tv.velbedex.velbedex.gateway;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.concurrent.Executor;

import tv.velbedex.library.player.impl.GWUtil;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.gateway.OnGatewayResultListener;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.library.player.impl.util.ULog;

public final class GetUserBenefitsCall extends GatewayCall {

    private final static String TAG = "GetUserBenefitsCall";

    public GetUserBenefitsCall() {
        this(null, null);
    }

    public GetUserBenefitsCall(GetUserBenefitsCallResultListener listener) {
        this(listener, null);
    }

    public GetUserBenefitsCall(GetUserBenefitsCallResultListener listener, Executor executor) {
        this.listener = listener;
        this.executor = executor;
    }

    public static enum GetUserBenefitsCallErrorCode {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse,
    }

    /**
     * Filled only by parseResponse; isRecurring and isCancelled are boxed and hold whatever
     * chainExtractBoolean returned.
     */
    public static final class GetUserBenefitsCallResult {
        public String accountType;
        public ArrayList<String> benefits;
        public String premiumMembershipStartedAt;
        public String premiumMembershipExpiresAt;
        public Boolean isRecurring;
        public Boolean isCancelled;
    }

    public static final class GetUserBenefitsCallException extends GatewayCallException {
        private final GetUserBenefitsCallErrorCode errorCode;
        public GetUserBenefitsCallException(GetUserBenefitsCallErrorCode errorCode) {
            this.errorCode = errorCode;
        }
        public GetUserBenefitsCallException(GetUserBenefitsCallErrorCode errorCode, Exception cause) {
            super(cause);
            this.errorCode = errorCode;
        }
        public GetUserBenefitsCallException(GetUserBenefitsCallErrorCode errorCode, AmfObject errors) {
            super(errors);
            this.errorCode = errorCode;
        }

        public GetUserBenefitsCallErrorCode getErrorCode() {
            return errorCode;
        }
    }

    public interface GetUserBenefitsCallResultListener {
        void onGetUserBenefitsCallResult(GetUserBenefitsCallResult response);
        void onGetUserBenefitsCallException(GetUserBenefitsCallException e);
    }

    private GetUserBenefitsCallResultListener listener;
    private Executor executor;

    /**
     * Same request shape as the other gateway calls minus any call-specific fields: locale, user
     * name and session id on top of the inherited defaults.
     */
    private AmfObject createParams(final String userName, final String sessionId) {
        ULog.v(TAG, " --- Creating request data...");
        AmfObject request = createDefaultParams();
        // An explicit locale on this call goes through GWUtil.fixupLocale; otherwise
        // GWUtil.getFixedupLocale supplies it.
        request.chainString("locale", locale != null? GWUtil.fixupLocale(locale).toString() : GWUtil.getFixedupLocale().toString());
        request.chainString("userName", userName);
        request.chainString("sessionId", sessionId);
        return request;
    }

    /**
     * There is no check for an error object, so every server-side refusal surfaces as Unsuccessful
     * without an errors object, and getErrorKeys then returns an empty list.
     */
    private static GetUserBenefitsCallResult parseResponse(AmfObject response) throws GetUserBenefitsCallException {
        AmfObject success = response.chainExtract("success");
        // The flag must exist, have type 1 and be true.
        if (success == null || success.type != 1 || !success.boolValue) {
            throw new GetUserBenefitsCallException(GetUserBenefitsCallErrorCode.Unsuccessful);
        }

        // Any exception while reading fields, such as a missing accountType or benefits entry
        // being dereferenced, is wrapped as InvalidResponse with the original cause.
        try {
            final GetUserBenefitsCallResult result = new GetUserBenefitsCallResult();
            final String accountType = response.chainExtract("accountType").stringValue();
            final ArrayList<String> benefits = new ArrayList<String>();
            final AmfObject amfBenefits = response.chainExtract("benefits");
            // Reads the benefits by index over the size of chainValue; for example, three children
            // yield a three-element list in the same order, and an empty array yields an empty
            // list rather than null.
            for (int i=0, len = amfBenefits.chainValue.size(); i<len; i++) {
                final String benefit = amfBenefits.chainExtract(i).stringValue();
                benefits.add(benefit);
            }
            final String premiumMembershipStartedAt = response.chainExtractString("premiumMembershipStartedAt");
            final String premiumMembershipExpiresAt = response.chainExtractString("premiumMembershipExpiresAt");
            final Boolean isRecurring = response.chainExtractBoolean("isRecurring");
            // The reply key is spelled isCanceled while the result field is isCancelled; changing
            // either side independently breaks the mapping.
            final Boolean isCancelled = response.chainExtractBoolean("isCanceled");
            result.accountType = accountType;
            result.benefits = benefits;
            result.premiumMembershipStartedAt = premiumMembershipStartedAt;
            result.premiumMembershipExpiresAt = premiumMembershipExpiresAt;
            result.isRecurring = isRecurring;
            result.isCancelled = isCancelled;
            return result;
        } catch (Exception e) {
            throw new GetUserBenefitsCallException(GetUserBenefitsCallErrorCode.InvalidResponse, e);
        }
    }

    /**
     * Blocking form on GATEWAY_URL_RGW_SECURE: a transport failure becomes HttpError with the
     * GatewayException as cause, and parseResponse decides everything else.
     */
    public GetUserBenefitsCallResult call(final String userName, final String sessionId)
            throws GetUserBenefitsCallException {
        AmfObject request = createParams(userName, sessionId);
        ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW_SECURE);
        AmfObject response = null;
        try {
            response = call(GATEWAY_URL_RGW_SECURE, "Purchase.getUserBenefits", request);
        } catch (GatewayException e) {
            throw new GetUserBenefitsCallException(GetUserBenefitsCallErrorCode.HttpError, e);
        }

        return parseResponse(response);
    }

    /**
     * Runs the listener inline when no executor was given, otherwise through the executor; the
     * listener must be non-null when the reply arrives.
     */
    private void resultCallback(final GetUserBenefitsCallResult result) {
        if (executor == null) {
            listener.onGetUserBenefitsCallResult(result);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onGetUserBenefitsCallResult(result);
                }
            });
        }
    }

    private void exceptionCallback(final GetUserBenefitsCallException e) {
        if (executor == null) {
            listener.onGetUserBenefitsCallException(e);
        } else {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onGetUserBenefitsCallException(e);
                }
            });
        }
    }

    /**
     * Non-blocking form: a rejected reply goes to exceptionCallback and returns early, so
     * resultCallback runs only with a fully parsed result.
     */
    public void callAsync(final String userName, final String sessionId) {
        AmfObject request = createParams(userName, sessionId);
        ULog.v(TAG, " --- Posting request data to gateway url: %s ...", GATEWAY_URL_RGW_SECURE);
        call(GATEWAY_URL_RGW_SECURE, "Purchase.getUserBenefits", request, new OnGatewayResultListener() {
            @Override
            public void onGatewayResult(AmfObject response) {
                final GetUserBenefitsCallResult result;
                try {
                    result = parseResponse(response);
                } catch (GetUserBenefitsCallException e) {
                    exceptionCallback(e);
                    return;
                }
                resultCallback(result);
            }

            @Override
            public void onGatewayException(GatewayException e) {
                // Transport failures get the same HttpError wrapping as the blocking call.
                exceptionCallback(new GetUserBenefitsCallException(GetUserBenefitsCallErrorCode.HttpError, e));
            }
        });
    }

    /**
     * Both checks throw IllegalStateException unless the instance came from the no-argument
     * constructor and callAsyncF has not already run on it, because the listener installed here
     * completes the returned future.
     */
    public ListenableFuture<GetUserBenefitsCallResult> callAsyncF(final String userName, final String sessionId) {
        Preconditions.checkState(listener == null);
        Preconditions.checkState(executor == null);
        final SettableFuture<GetUserBenefitsCallResult> future = SettableFuture.create();
        listener = new GetUserBenefitsCallResultListener() {
            @Override
            public void onGetUserBenefitsCallResult(GetUserBenefitsCallResult response) {
                future.set(response);
            }

            @Override
            public void onGetUserBenefitsCallException(GetUserBenefitsCallException e) {
                future.setException(e);
            }
        };
        callAsync(userName, sessionId);
        return future;
    }
}
