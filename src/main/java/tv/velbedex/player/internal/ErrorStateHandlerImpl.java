/*
 * Routes error states to the public ErrorListener and turns each kind of server rejection into its
 * own listener callback. The invalid-application rejection goes to the private API listener
 * instead. All other rejections become an unknown error.
 */
package tv.velbedex.player.internal;

import tv.velbedex.player.api.ErrorListener;
import tv.velbedex.ums.InboundUmsMessage;

public class ErrorStateHandlerImpl implements ErrorStateHandler {
    private final ErrorListener errorListener;
    private final PrivatePlayerApiListener privatePlayerApiListener;

    public ErrorStateHandlerImpl(ErrorListener errorListener, PrivatePlayerApiListener privatePlayerApiListener) {
        this.errorListener = errorListener;
        this.privatePlayerApiListener = privatePlayerApiListener;
    }

    @Override
    public void onContentNotPlayable() {
        errorListener.onContentNotPlayable();
    }

    @Override
    public void onRejected(InboundUmsMessage.Reject reject) {
        // The instanceof checks run in order, so a reject matching more than one of these types
        // gets only the first matching callback.
        if (reject instanceof InboundUmsMessage.PasswordLock) {
            errorListener.onPasswordLock();
        } else if (reject instanceof InboundUmsMessage.AgeLock) {
            errorListener.onAgeLock();
        } else if (reject instanceof InboundUmsMessage.Nonexistent) {
            errorListener.onNoSuchContent();
        } else if (reject instanceof InboundUmsMessage.HashLock) {
            errorListener.onHashLock();
        } else if (reject instanceof InboundUmsMessage.ReferrerLock) {
            errorListener.onRestricted();
        } else if (reject instanceof InboundUmsMessage.GeoLock) {
            errorListener.onGeoLock();
        } else if (reject instanceof InboundUmsMessage.PlayerSdkLock) {
            errorListener.onInvalidApiKey();
        } else if (reject instanceof InboundUmsMessage.ViewerHourLimitLock) {
            errorListener.onViewerHourLimitLock();
        } else if (reject instanceof InboundUmsMessage.InvalidApplicationReject) {
            // The only branch that reaches the private listener; the public ErrorListener hears
            // nothing for this rejection.
            privatePlayerApiListener.onInvalidApplicationReject();
        } else {
            // Any reject type not matched above is reported as an unknown error.
            errorListener.onUnknownError();
        }
    }

    @Override
    public void onConnectionError() {
        errorListener.onConnectionError();
    }
}
