/*
 * Sends a sessionId, streamId and email and SMS counts to the gateway's invitation-report method
 * and classifies the reply. Each public entry point first packs its arguments with buildParams,
 * and checkResponse then chooses between success and a ReportInvitationsCallException. The
 * blocking method throws that exception. The callback method routes the outcome through
 * notifyFailure or notifySuccess to the stored listener, either inline or on the stored executor.
 * The future method installs its own listener before delegating to the callback method, so it
 * needs an instance created without a listener or an executor.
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

public final class ReportInvitationsCall extends GatewayBase {

    /**
     * On each gateway outcome, exactly one of onSuccess or onFailure is invoked.
     */
    public static interface ReportInvitationsCallListener {
        public void onSuccess();
        public void onFailure(ReportInvitationsCallException e);
    }

    /**
     * HttpError marks gateway exceptions, and Unsuccessful marks a success field that is false,
     * missing or not BOOL. InvalidResponse marks an unrecognised error code, and
     * ReportInvitationsCallReportInvitationFailed marks the code "E_REPORT_ERROR".
     */
    public static enum ReportInvitationsCallErrorCode {
        InvalidRequest,
        HttpError,
        Unsuccessful,
        InvalidResponse,
        ReportInvitationsCallReportInvitationFailed,
    }

    public static enum ReportInvitationsCallMessageToken {
    }


    /**
     * The constructor used depends on the path: the plain one for a failed success check, the
     * nested one for a GatewayException, and the errorTokens one for an error reported in the
     * reply.
     */
    public static final class ReportInvitationsCallException extends GatewayCallException {

        private final ReportInvitationsCallErrorCode errorCode;
        private final ReportInvitationsCallMessageToken messageToken;

        public ReportInvitationsCallException (ReportInvitationsCallErrorCode errorCode) {
            super();
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        public ReportInvitationsCallException (ReportInvitationsCallErrorCode errorCode, Exception nested) {
            super(nested);
            this.errorCode = errorCode;
            this.messageToken = null;
        }

        public ReportInvitationsCallException (ReportInvitationsCallErrorCode errorCode, AmfObject errorTokens, ReportInvitationsCallMessageToken messageToken) {
            super(errorTokens);
            this.errorCode = errorCode;
            this.messageToken = messageToken;
        }

        public final ReportInvitationsCallErrorCode getErrorCode () {
            return errorCode;
        }

        @Override
        public final String toString () {
            // For an error reply with code "E_REPORT_ERROR", the text ends in ":
            // ReportInvitationsCallReportInvitationFailed".
            return String.format("%s: %s", super.toString(), errorCode);
        }

    }


    private static final Logger log = LoggerFactory.getLogger(ReportInvitationsCall.class);

    /**
     * Reassigned by reportInvitationsFuture, so it cannot be final.
     */
    private ReportInvitationsCallListener listener;
    private Executor executor;


    public ReportInvitationsCall () {

        this(null, null);

    }

    public ReportInvitationsCall (ReportInvitationsCallListener callListener) {

        this(callListener, null);

    }

    public ReportInvitationsCall (ReportInvitationsCallListener callListener, Executor callbackExecutor) {

        this.listener = callListener;
        this.executor = callbackExecutor;

    }


    /**
     * Numbers go out through chainDouble, so the int counts are widened: an emailCount of 3 and an
     * smsCount of 0 are sent as 3.0 and 0.0. All four arguments are added unconditionally after
     * the locale.
     */
    private AmfObject buildParams (String sessionId, double streamId, int emailCount, int smsCount) {

        final AmfObject params = createDefaultParams();

        params.chainString("locale", GWUtil.getFixedupLocale().toString());
        params.chainString("sessionId", sessionId);
        params.chainDouble("streamId", streamId);
        params.chainDouble("emailCount", emailCount);
        params.chainDouble("smsCount", smsCount);

        return params;

    }

    /**
     * An error field takes precedence over any success field; the success flag is read only when
     * no error is present.
     */
    private static void checkResponse (AmfObject responseFields) throws ReportInvitationsCallException {

        // Error Handling

        final ReportInvitationsCallMessageToken messageToken = null;
        final AmfObject error = responseFields.chainExtract("error");

        if (error != null) {

            final AmfObject errorTokens = responseFields.chainExtract("errorTokens");
            final String code = error.chainExtractString("code");

            // This is the only recognised code; anything else is logged as unknown and reported as
            // InvalidResponse.
            if (code.equals("E_REPORT_ERROR")) {
                throw new ReportInvitationsCallException(ReportInvitationsCallErrorCode.ReportInvitationsCallReportInvitationFailed, errorTokens, messageToken);
            }

            log.warn("Unknown error code: {}", code);

            throw new ReportInvitationsCallException(ReportInvitationsCallErrorCode.InvalidResponse, errorTokens, messageToken);

        }

        // Success Check

        // Note: the following logic might throw random exceptions in some conditions,
        // like for type cast or null pointers.
        // However, it always throws a specific GatewayCallException when it comes to success check.

        final AmfObject success = responseFields.chainExtract("success");
        // The flag is trusted only when the success field has type BOOL. An absent field or another
        // type is treated as not successful.
        final boolean isSuccess = (success != null && success.type == AmfValue.BOOL);

        // A BOOL true returns quietly, and false throws Unsuccessful without a log line. An absent
        // or non-BOOL field is logged before the same exception is thrown.
        if (!isSuccess || !success.boolValue) {
            if (!isSuccess) {
                log.error("GW response has no \"success\" field: {}", responseFields);
            }
            throw new ReportInvitationsCallException(ReportInvitationsCallErrorCode.Unsuccessful);
        }

    }



    // Synchronous API

    public final void reportInvitations (String sessionId, double streamId, int emailCount, int smsCount) throws ReportInvitationsCallException {

        final AmfObject params = buildParams(sessionId, streamId, emailCount, smsCount);

        final AmfObject responseFields;
        try {
            // A GatewayException here means the call itself failed, so it becomes HttpError with
            // the original nested, and checkResponse is skipped.
            responseFields = callRGWSecure("Broadcaster.reportInvitations", params);
        } catch (GatewayException gatewayException) {
            throw new ReportInvitationsCallException(ReportInvitationsCallErrorCode.HttpError, gatewayException);
        }

        checkResponse(responseFields);

    }


    // Asynchronous API

    private void notifySuccess () {
        // Expects a listener set by a constructor or by reportInvitationsFuture. With no executor,
        // the callback runs on the calling thread.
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
     * Follows the same dispatch rule as notifySuccess, with the exception captured for the posted
     * Runnable.
     */
    private void notifyFailure (final ReportInvitationsCallException reportInvitationsCallException) {
        if (executor == null) {
            listener.onFailure(reportInvitationsCallException);
        } else {
            executor.execute(new Runnable() {
                @Override public void run() {
                    listener.onFailure(reportInvitationsCallException);
                }
            });
        }
    }

    public final void reportInvitationsAsync (String sessionId, double streamId, int emailCount, int smsCount) {

        final AmfObject params = buildParams(sessionId, streamId, emailCount, smsCount);

        callRGWSecure("Broadcaster.reportInvitations", params, new OnGatewayResultListener() {

            @Override public void onGatewayResult (AmfObject responseFields) {

                try {
                    checkResponse(responseFields);
                } catch (ReportInvitationsCallException exception) {
                    notifyFailure(exception);
                    // Stops here so that no success notification follows a reported failure.
                    return;
                }

                notifySuccess();

            }

            @Override public void onGatewayException (GatewayException gatewayException) {

                // Wraps the gateway's exception as HttpError; checkResponse never sees this case.
                notifyFailure(new ReportInvitationsCallException(ReportInvitationsCallErrorCode.HttpError, gatewayException));

            }

        });

    }


    // Future API

    public final ListenableFuture<Void> reportInvitationsFuture (String sessionId, double streamId, int emailCount, int smsCount) {

        // These checks reject an instance that already has a listener or an executor. That
        // includes one where this method has already run, because the assignment below fills
        // listener.
        Preconditions.checkState(listener == null);
        Preconditions.checkState(executor == null);

        final SettableFuture<Void> future = SettableFuture.create();

        // Since executor is null here, the future is completed directly on whichever thread
        // delivers the callback.
        listener = new ReportInvitationsCallListener() {

            @Override public void onSuccess () {
                future.set(null);
            }

            @Override public void onFailure (ReportInvitationsCallException exception) {
                future.setException(exception);
            }

        };

        // Every outcome, success or any of the error codes, is delivered through the future
        // returned below.
        reportInvitationsAsync(sessionId, streamId, emailCount, smsCount);

        return future;

    }

}
