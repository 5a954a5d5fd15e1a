package tv.velbedex.market;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.analytics.Analytics;
import tv.velbedex.android.Utils;

/**
 * A Service that is also its own ServiceConnection to the Market billing service. The bound
 * interface and both request queues are static, so they are shared by every instance and outlive
 * any single one.
 */
public class MarketBillingService extends Service implements ServiceConnection {

    private static final Logger logger = LoggerFactory.getLogger(MarketBillingService.class);

    /**
     * The Service that is used to communicate with Android Market.
     */
    static IMarketBillingService mService;

    /**
     * These are the requests that were turned down because mService hadn't been
     * initialized yet.
     */
    static LinkedList<MarketBillingRequest> mPendingRequests = new LinkedList<MarketBillingRequest>();

    /**
     * This is the list of Market requests that were successfully sent. We remove
     * each request when Market responds with the request's response code.
     */
    static HashMap<Long, MarketBillingRequest> mSentRequests = new HashMap<Long, MarketBillingRequest>();

    /**
     * Starts two minutes in the past, so needRestoreTransactions() is false from class load until
     * requestPurchase() or restoreTransactions() is called.
     */
    private static DateTime lastRestoreTransactions = DateTime.now().minus(2 * 60000);

    /**
     * Result of the last bindService() call; false until bindToMarketBillingService() has
     * succeeded.
     */
    private boolean bindResult;

    /**
     * Written only by the CHECK_BILLING_SUPPORTED request. It is an instance field, so each new
     * service instance reports false until its own check has run.
     */
    protected boolean isBillingSupportedCached = false;

    public MarketBillingService() {
        super();
        logger.debug("MarketBillingService create.");
    }

    public boolean getBindingResult() {
        return bindResult;
    }

    /**
     * attachBaseContext() throws if a base context is already attached, so call this at most once,
     * and only on an instance that the system did not start.
     */
    public void setContext(Context context) {
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only by start intents.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The startId is carried into each request so runPendingRequests() can later call
        // stopSelf() with it.
        handleCommand(intent, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Analytics.onStartContext(this);
    }

    @Override
    public void onDestroy() {
        Analytics.onStopService(this);
        super.onDestroy();
    }

    /**
     * Dispatches the action of the given intent to the matching request.
     * @param intent the intent that started the service
     * @param startId an identifier for the invocation instance of this service
     */
    public void handleCommand(Intent intent, int startId) {

        // A null intent is only logged and nothing is dispatched.
        if (intent == null) {
            logger.debug("Parameter intent is null. This should not happen.");
        } else {
            String action = intent.getAction();

            if ("tv.velbedex.velbedex.CONFIRM_NOTIFICATION".equals(action)) {
                logger.debug("handleCommand: {}, {}, {}", new Object[]{
                        startId, intent, Utils.bundleToString(intent.getExtras())});
                String userId = intent.getStringExtra("user_id");
                String productId = intent.getStringExtra("product_id");
                String notifyId = intent.getStringExtra("notification_id");
                // valueOf() throws if the extra is missing or is not an enum name.
                // startConfirmNotification() writes name(), which always parses.
                MarketConstants.PurchaseState purchaseState = MarketConstants.PurchaseState.valueOf(intent.getStringExtra("purchase_state"));

                confirmNotifications(startId, userId, productId, notifyId, purchaseState);

            } else if ("tv.velbedex.velbedex.GET_PURCHASE_INFORMATION".equals(action)) {
                logger.debug("handleCommand: {}, {}, {}", new Object[]{
                        startId, intent, Utils.bundleToString(intent.getExtras())});
                String notifyId = intent.getStringExtra("notification_id");
                getPurchaseInformation(startId, notifyId);

            } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
                logger.debug("handleCommand: {}, {}", startId, intent);
                String signedData = intent.getStringExtra("inapp_signed_data");
                String signature = intent.getStringExtra("inapp_signature");
                purchaseStateChanged(startId, signedData, signature);

            } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
                // A missing request_id becomes -1, which matches a sent request only if one was
                // stored under -1.
                long requestId = intent.getLongExtra("request_id", -1);
                // A missing code is treated as RESULT_ERROR. The int is an ordinal and is mapped
                // back through ResponseCode.valueOf(int).
                int responseCodeIndex = intent.getIntExtra("response_code",
                        MarketConstants.ResponseCode.RESULT_ERROR.ordinal());
                MarketConstants.ResponseCode responseCode = MarketConstants.ResponseCode.valueOf(responseCodeIndex);
                checkResponseCode(requestId, responseCode);
            }
        }
    }

    /**
     * This is called when we receive a response code from Market.
     * @param requestId the identifier for the request
     * @param responseCode the response code received from Market
     */
    private void checkResponseCode(long requestId, MarketConstants.ResponseCode responseCode) {
        // The request is removed after its callback whether or not it was found. The callback
        // still sees it in the map, and a repeated code for the same id finds nothing.
        MarketBillingRequest request = mSentRequests.get(requestId);

        if (request != null) {
            request.responseCodeReceived(this, responseCode);
        }

        mSentRequests.remove(requestId);
    }

    boolean bindToMarketBillingService() {
        try {
            logger.info("Trying to bind to Market billing service");
            // On success, onServiceConnected() follows later and runs the queued requests. A
            // SecurityException is logged and reported as false.
            bindResult = bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                    this /* ServiceConnection */, Context.BIND_AUTO_CREATE);

            if (bindResult)
                return true;
            else
                logger.error("Could not bind to service.");
        } catch (SecurityException e) {
            logger.error("MarketSecurity exception", e);
        }
        return false;
    }

    /**
     * Checks if in-app billing is supported.
     * @return boolean indicating whether the request could be run or queued
     */
    public boolean checkBillingSupported() {
        // Start id -1 keeps this request from ever raising the id passed to stopSelf().
        return new MarketBillingRequest(this, -1) {

            @Override
            protected long run() throws RemoteException {
                logger.debug("checkBillingSupported");
                Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
                Bundle response = mService.sendBillingRequest(request);
                int responseCode = response.getInt("RESPONSE_CODE");
                logger.debug("CheckBillingSupported response code: {}", MarketConstants.ResponseCode.valueOf(responseCode));

                // Only RESULT_OK counts as supported. The cache is written before the handler is
                // notified, so the handler can already read checkBillingSupportedCached().
                boolean billingSupported = (responseCode == MarketConstants.ResponseCode.RESULT_OK.ordinal());
                isBillingSupportedCached = billingSupported;
                MarketResponseHandler.checkBillingSupportedResponse(billingSupported);

                // The answer is read from the returned bundle, so no request id is handed back for
                // matching a later response code.
                return MarketConstants.BILLING_RESPONSE_INVALID_REQUEST_ID;
            }
        }.runRequest();
    }

    public boolean requestPurchase(String productId, String userId) {
        // A purchase also resets the restore timestamp, so needRestoreTransactions() is true for
        // the next two minutes.
        lastRestoreTransactions = DateTime.now();
        return new MarketRequestPurchase(this, productId, userId).runRequest();
    }

    public boolean restoreTransactions() {
        lastRestoreTransactions = DateTime.now();
        return new RestoreTransactions().runRequest();
    }

    public boolean needRestoreTransactions() {
        // True only within 2 * 60000 ms, that is two minutes, after the last purchase or restore
        // request.
        return lastRestoreTransactions.plus(2 * 60000).isAfterNow();
    }

    /**
     * Confirms receipt of a purchase state change. Each {@code notifyId} is
     * an opaque identifier that came from the server. This method sends those
     * identifiers back to Android Market as part of a
     * {@code CONFIRM_NOTIFICATIONS} request. The server uses this information
     * as an indication that the client knows about the transaction, so that the
     * server can stop sending notifications about it.
     * @param startId an identifier for the invocation instance of this service
     * @param notifyId the identifier used in this confirmation
     * @return boolean indicating whether the request could be run or queued
     */
    public boolean confirmNotifications(int startId, String userId,
            String productId, String notifyId, MarketConstants.PurchaseState purchaseState) {
        return new ConfirmNotifications(this, startId, userId, productId, notifyId, purchaseState).runRequest();
    }

    /**
     * Static, so it can be built with any service instance. Each request confirms exactly one
     * notification id.
     */
    static class ConfirmNotifications extends MarketBillingRequest {
        public final String userId;
        public final String productId;
        public final String mNotifyId;
        public final MarketConstants.PurchaseState purchaseState;

        public ConfirmNotifications(MarketBillingService service, int startId,
                String userId, String productId, String notifyId, MarketConstants.PurchaseState purchaseState) {
            super(service, startId);
            this.userId = userId;
            this.productId = productId;
            this.mNotifyId = notifyId;
            this.purchaseState = purchaseState;
        }

        @Override
        protected long run() throws RemoteException {
            logger.debug("confirmNotifications: notifyId: {}, purchaseState: {}",
                    mNotifyId, purchaseState);
            Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
            // The array always has one element; a null notifyId is sent as a null element.
            request.putStringArray("NOTIFY_IDS", new String[] { mNotifyId });

            Bundle response = mService.sendBillingRequest(request);
            logResponseCode("confirmNotifications", response);
            // A response without REQUEST_ID yields the invalid-id constant.
            return response.getLong("REQUEST_ID", MarketConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        /**
         * Passes the response code of the CONFIRM_NOTIFICATIONS request to the response handler.
         */
        @Override
        protected void responseCodeReceived(Context context, MarketConstants.ResponseCode responseCode) {
            MarketResponseHandler.responseCodeReceived(this, responseCode);
        }
    };

    /**
     * The state travels as its enum name(), which handleCommand() parses with valueOf(). A null
     * purchaseState throws here, before the service is started.
     */
    public static Intent startConfirmNotification(Activity activity,
            String userId, String productId, String notificationId, MarketConstants.PurchaseState purchaseState) {
        logger.debug("Sending {}", "tv.velbedex.velbedex.CONFIRM_NOTIFICATION");
        Intent confirmNotification = new Intent("tv.velbedex.velbedex.CONFIRM_NOTIFICATION");
        confirmNotification.setClass(activity, MarketBillingService.class);
        confirmNotification.putExtra("user_id", userId);
        confirmNotification.putExtra("product_id", productId);
        confirmNotification.putExtra("notification_id", notificationId);
        confirmNotification.putExtra("purchase_state", purchaseState.name());
        activity.startService(confirmNotification);
        return confirmNotification;
    }

    private boolean getPurchaseInformation(int startId, String notifyId) {
        return new GetPurchaseInformation(startId, notifyId).runRequest();
    }

    /**
     * Start id -1, so finishing a restore never leads to stopSelf().
     */
    class RestoreTransactions extends MarketBillingRequest {

        long mNonce;

        public RestoreTransactions() {
            super(MarketBillingService.this, -1);
        }

        @Override
        protected long run() throws RemoteException {
            logger.debug("RestoreTransactions.run()");
            // A fresh nonce is made on every run. It is kept in mNonce so onRemoteException() can
            // drop it again.
            mNonce = MarketSecurity.generateNonce();
            Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
            request.putLong("NONCE", mNonce);

            Bundle response = mService.sendBillingRequest(request);
            logResponseCode("restoreTransactions", response);
            return response.getLong("REQUEST_ID", MarketConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void onRemoteException(RemoteException e) {
            super.onRemoteException(e);
            // If we sent a RESTORE_TRANSACTIONS request but Market
            // wasn't able to process it, we won't get an RESTORE_TRANSACTIONS
            // response. Hence, we should go ahead and remove that
            // nonce from the verification table because Market is not
            // able to process our request.
            MarketSecurity.removeNonce(mNonce);
        }

        /**
         * Confirm the state of the RESTORE_TRANSACTIONS response.
         */
        @Override
        protected void responseCodeReceived(Context context, MarketConstants.ResponseCode responseCode) {
            MarketResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    class GetPurchaseInformation extends MarketBillingRequest {
        long mNonce;
        final String mNotifyId;

        public GetPurchaseInformation(int startId, String notifyId) {
            super(MarketBillingService.this, startId);
            mNotifyId = notifyId;
        }

        @Override
        protected long run() throws RemoteException {
            logger.debug("GetPurchaseInformation.run(), mNotifyId: {}", mNotifyId);
            // Request signed purchase information.
            long nonce = MarketSecurity.generateNonce();
            // Stored before sending, so a RemoteException from sendBillingRequest() removes this
            // exact nonce.
            mNonce = nonce;
            Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
            request.putLong("NONCE", nonce);
            request.putStringArray("NOTIFY_IDS", new String[] { mNotifyId });
            Bundle response = mService.sendBillingRequest(request);
            logResponseCode("getPurchaseInformation", response);
            return response.getLong("REQUEST_ID", MarketConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
        }

        @Override
        protected void onRemoteException(RemoteException e) {
            super.onRemoteException(e);
            MarketSecurity.removeNonce(mNonce);
        }
    }

    /**
     * Verifies signed purchase information and updates the local purchase state.
     * @param startId an identifier for the invocation instance of this service
     * @param signedData signed purchase information
     * @param signature the signature
     */
    private void purchaseStateChanged(int startId, String signedData, String signature) {
        logger.debug("purchaseStateChanged: startId: {}, signedData: {}", startId, signedData);

        ArrayList<MarketSecurity.VerifiedPurchase> purchases;
        // A null result stops here silently: nothing is stored, confirmed or reported to the
        // handler.
        purchases = MarketSecurity.verifyPurchase(signedData, signature, true);

        if (purchases == null) {
            return;
        }
        // A verified but empty list is reported as "no orders", not as an error.
        if (purchases.isEmpty()) {
            logger.debug("Warning: no purchases!");
            MarketResponseHandler.purchaseResponseNoOrders();
            return;
        }

        ArrayList<String> notifyList = new ArrayList<String>();
        for (final MarketSecurity.VerifiedPurchase vp : purchases) {
            logger.debug("Purchase Entry: state: {}, all: {}", vp.purchaseState, vp);

            if (vp.notificationId != null) {
                notifyList.add(vp.notificationId);
            }

            MarketPurchaseDB db = new MarketPurchaseDB(this);

            final String productId = vp.productId;
            // Only canceled and refunded entries are confirmed inside this loop. A purchased entry
            // is stored with the "PM" tag but is not confirmed by this method.
            if (vp.purchaseState == MarketConstants.PurchaseState.PURCHASED) {
                db.setPurchasedState(vp.userId, "PM", vp.productId, vp.notificationId);
                // productId is copied to a final local so the anonymous HashMap subclasses can
                // capture it.
                Analytics.event(Analytics.Event.MarketPurchaseSuccess, new HashMap<String, String>(){{
                    put("productId", productId);
                }});
            } else if (vp.purchaseState == MarketConstants.PurchaseState.CANCELED || vp.purchaseState == MarketConstants.PurchaseState.REFUNDED) {
                db.deletePurchase(vp.userId, vp.productId);
                if (vp.purchaseState == MarketConstants.PurchaseState.CANCELED) {
                    Analytics.event(Analytics.Event.MarketPurchasePaymentDeclined, new HashMap<String, String>(){{
                        put("productId", productId);
                    }});
                } else if (vp.purchaseState == MarketConstants.PurchaseState.REFUNDED) {
                    Analytics.event(Analytics.Event.MarketPurchasePaymentRefunded, new HashMap<String, String>(){{
                        put("productId", productId);
                    }});
                }
                // Every confirmation from one PURCHASE_STATE_CHANGED intent carries the same
                // startId.
                confirmNotifications(startId, vp.userId, vp.productId, vp.notificationId, vp.purchaseState);
            }

            // Reached for every entry, including states matched by neither branch above.
            MarketResponseHandler.purchaseResponse(vp.purchaseState, vp.productId,
                    vp.orderId, vp.purchaseTime, vp.userId, vp.notificationId,
                    signedData, signature);
        }
    }

    /**
     * Starts this service with a PURCHASE_STATE_CHANGED request.
     * @param signedData signed purchase information
     * @param signature the signature
     * @return an intent corresponding to a PURCHASE_STATE_CHANGED request
     */
    public static Intent startPurchaseStateChanged(Context context, String signedData, String signature) {
        logger.debug("startPurchaseStateChanged: signedData: {}", signedData);
        Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
        intent.setClass(context, MarketBillingService.class);
        intent.putExtra("inapp_signed_data", signedData);
        intent.putExtra("inapp_signature", signature);
        context.startService(intent);

        return intent;
    }

    /**
     * Starts this service with a RESPONSE_CODE request, which passes the
     * response code to the sent request with the same {@code requestId}.
     * @param requestId a request ID
     * @param responseCodeIndex the ordinal of the response code that corresponds to the request
     * @return an intent corresponding to a RESPONSE_CODE request
     */
    public static Intent startCheckResponseCode(Context context, long requestId, int responseCodeIndex) {
        Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
        intent.setClass(context, MarketBillingService.class);
        intent.putExtra("request_id", requestId);
        intent.putExtra("response_code", responseCodeIndex);
        context.startService(intent);

        return intent;
    }

    /**
     * Starts this service with a GET_PURCHASE_INFORMATION request.
     * @param notifyId the ID provided by Android Market
     *     indicating a purchase state change
     * @return an intent corresponding to a GET_PURCHASE_INFORMATION
     *     request
     */
    public static Intent startNotify(Context context, String notifyId) {
        logger.debug("startNotify: notifyId: {}", notifyId);
        Intent intent = new Intent("tv.velbedex.velbedex.GET_PURCHASE_INFORMATION");
        intent.setClass(context, MarketBillingService.class);
        intent.putExtra("notification_id", notifyId);
        context.startService(intent);

        return intent;
    }

    /**
     * Run requests that were delayed, presumably because we weren't yet
     * connected to the MarketBillingService.
     */
    private void runPendingRequests() {
        logger.debug("runPendingRequests");
        // The highest start id among the requests that ran. stopSelf(int) stops the service only
        // if no newer start has arrived since.
        int maxStartId = -1;
        for (;;) {
            MarketBillingRequest nextRequest = mPendingRequests.peek();
            // Done with this queue?
            if (nextRequest == null) {
                break;
            }
            // Processing stops at the first request that cannot run. That request stays at the
            // head, so queue order is kept, and onServiceConnected() re-enters this method after
            // binding.
            if (!nextRequest.runIfConnected()) {
                // Connect to service, will re-enter this routine when connected
                bindToMarketBillingService();
                return;
            }
            // Successfully ran request, remove from the queue
            mPendingRequests.remove();

            // Requests created with start id -1 never raise maxStartId.
            if (maxStartId < nextRequest.getStartId()) {
                maxStartId = nextRequest.getStartId();
            }
        }

        // If only -1 requests ran, the service is not stopped.
        if (maxStartId > -1) {
            logger.debug("stopping service, startId: {}", maxStartId);
            stopSelf(maxStartId);
        }
    }


    // ServiceConnection

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        logger.debug("Billing service connected");
        // Set before the queue is drained, so the pending requests see the connection.
        mService = IMarketBillingService.Stub.asInterface(service);
        runPendingRequests();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        logger.warn("Billing service disconnected");
        // Requests made after this point find no bound interface.
        mService = null;
    }

    public void unbind() {
        logger.info("unbinding from Market billing service");
        try {
            // The IllegalArgumentException is swallowed, so calling unbind() when not bound, or
            // twice, does nothing.
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // Thrown if the service is not bound
        }
    }

    public boolean checkBillingSupportedCached() {
        return isBillingSupportedCached;
    }
}
