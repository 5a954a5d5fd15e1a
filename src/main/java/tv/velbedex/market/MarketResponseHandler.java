package tv.velbedex.market;

import android.app.PendingIntent;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes the answers of the billing service on to the one registered observer, the purchase screen
 * shown at the time. Answers that arrive while no screen is registered are dropped.
 */
public final class MarketResponseHandler {

    private static final Logger logger = LoggerFactory.getLogger(MarketResponseHandler.class);

    private static MarketPurchaseObserver sPurchaseObserver;

    private MarketResponseHandler() {
    }

    public static synchronized void register(MarketPurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    /**
     * Only the registered observer is removed, so a late unregister of an old screen keeps a newer
     * one.
     */
    public static synchronized void unregister(MarketPurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    public static synchronized void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported);
        }
    }

    /**
     * Opens the Market buy page from the purchase screen.
     */
    public static synchronized void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        if (sPurchaseObserver == null) {
            logger.warn("UI is not running");
            return;
        }
        sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
    }

    public static synchronized void purchaseResponse(MarketConstants.PurchaseState purchaseState, String productId,
            String orderId, long purchaseTime, String userId, String notificationId, String signedData, String signature) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, orderId, purchaseTime, userId,
                    notificationId, signedData, signature);
        }
    }

    public static synchronized void purchaseResponseNoOrders() {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.postPurchaseStateNoOrders();
        }
    }

    public static synchronized void responseCodeReceived(MarketRequestPurchase request, MarketConstants.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    public static synchronized void responseCodeReceived(MarketBillingService.RestoreTransactions request,
            MarketConstants.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }

    public static synchronized void responseCodeReceived(MarketBillingService.ConfirmNotifications request,
            MarketConstants.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onConfirmNotificationRequestResponse(request, responseCode);
        }
    }
}
