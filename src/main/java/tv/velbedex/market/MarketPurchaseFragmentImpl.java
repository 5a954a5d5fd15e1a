/*
 * Runs a premium-subscription purchase screen: the interface is what the hosting fragment must
 * supply, and the nested Impl holds the logic. provideView builds the visual state manager,
 * registers a purchase observer and asks the market whether billing is supported; onStart then
 * calls refresh, which calls checkInitialState, and that picks a path by login status. When logged
 * in, initiateGwRequests queues gateway fetches of user benefits and products, and when the queue
 * finishes, checkPendingPurchases drives pending purchases forward. A purchase is recorded locally
 * by startCheckout, reported to the gateway when the market answers PURCHASED, polled by
 * PurchaseStatusCallback and finalized once the market confirms the notification. The static
 * purchasing flag and product id are shared across instances, so refresh can delete a purchase
 * that never got a market response.
 */
package tv.velbedex.market;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.analytics.Analytics;
import tv.velbedex.android.IFragment;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.gateway.MarketPurchaseGateway;
import tv.velbedex.gateway.MarketPurchaseGateway.PurchaseStatus;
import tv.velbedex.kombajn.core.R;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.loginmodule.OnLoginStatusChangedListener;
import tv.velbedex.loginmodule.UserBenefits;
import tv.velbedex.loginmodule.UserBenefitsGetter;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.market.MarketBillingService.ConfirmNotifications;
import tv.velbedex.market.MarketBillingService.RestoreTransactions;
import tv.velbedex.market.MarketConstants.PurchaseState;
import tv.velbedex.market.MarketConstants.ResponseCode;
import tv.velbedex.market.MarketPurchaseVisualStateManager.VisualState;
import tv.velbedex.utils.BulkTaskQueue;
import tv.velbedex.utils.BulkTaskQueue.btqFinishedNotificationInterface;
import tv.velbedex.utils.CallbackThread;
import tv.velbedex.utils.Either;

/**
 * Callbacks the hosting fragment provides; Impl calls them to reach the activity and to open the
 * login and product dialogs.
 */
public interface MarketPurchaseFragmentImpl extends IFragment {
    /**
     * Receives every visual state change that Impl forwards from the visual state manager.
     */
    void OnVisualStateChanged(MarketPurchaseVisualStateManager.VisualState state);
    /**
     * Impl checks this for null before posting UI work from the gateway wait timer, so it may
     * return null when the fragment is detached.
     */
    FragmentActivity getFragmentActivity();
    Impl getImpl();
    void openLoginDialog();
    /**
     * Called with the current product list, which can still be empty if the gateway fetch has not
     * finished or failed.
     */
    void openProductDialog(ArrayList<MarketInAppPurchaseItem> productList);
    void startCheckout(String productId);

    /**
     * Holds all purchase logic for one fragment and listens in three roles: login changes (to
     * resume after the user logs in), visual state changes (forwarded to the fragment) and the end
     * of the gateway bulk queue (to process fetched results).
     */
    @TargetApi(11)
    final class Impl extends IFragment.Impl<MarketPurchaseFragmentImpl> 
        implements OnLoginStatusChangedListener, OnVisualStateChangedListener, btqFinishedNotificationInterface<Object>
        {

        /**
         * Shared by Impl and PurchaseStatusCallback; the observer class declares its own logger.
         */
        static final Logger logger = LoggerFactory.getLogger(MarketPurchaseFragmentImpl.class);
        
        // Service and Observer
        MarketBillingService mBillingService;
        
        /**
         * Registered with MarketResponseHandler in provideView and unregistered in onDestroy, so
         * market replies reach it only between those two calls.
         */
        private MarketPurchaseObserverImpl mPurchaseObserver;
        
        View rootLayout;
        
        /**
         * Created in provideView; almost every method here sets its state, so provideView must run
         * before any of them.
         */
        MarketPurchaseVisualStateManager visualStateManager;
        VisualState visualState = VisualState.BASIC;

        // Product list
        private ArrayList<MarketInAppPurchaseItem> productList = new ArrayList<MarketInAppPurchaseItem>();

        // Callbacks
        PurchaseStatusCallback purchaseStatusCallback = null;
        /**
         * Assigned when a PURCHASED reply is reported to the gateway; the finished listener reads
         * it and then sets it back to null.
         */
        MarketStartPurchaseCallback startPurchaseCallback = null;

        // Bulk task queues
        private BulkTaskQueue<Object> asyncgwBulkGw;
        /**
         * Built without a finished listener, so each status callback updates the UI itself from
         * doWork.
         */
        BulkTaskQueue<Object> purchaseStatusQueue;
        BulkTaskQueue<Object> startPurchaseQueue;
        BulkTaskQueue.btqFinishedNotificationInterface<Object> startPurchaseObserver;

        // Workers
        private MarketProductPopulator productPopulator;
        /**
         * Same lifecycle as productPopulator, but for the user benefits fetch.
         */
        private UserBenefitsGetter userBenefitsGetter;
        
        /**
         * Starting at epoch 0 (and reset to it by a forced refresh) places the time plus
         * PRODUCT_LIST_TIMEOUT (600000 ms) far in the past, so the time check in
         * initiateGwRequests passes.
         */
        private DateTime productListLastLoaded = new DateTime(0);
        /**
         * Static, so it outlives a single fragment instance; true from the purchase request until
         * a request response arrives or the request fails.
         */
        private static boolean purchasing = false;
        private static String purchasingProductId = ""; // Used to delete an unfinished purchase on refresh
        private static final long PRODUCT_LIST_TIMEOUT = 10 * 60 * 1000; // 10 minutes (in milliseconds)
        private static final boolean IAP_TEST_EXTRA = false;

        /**
         * Keeps the fragment as the target for all callbacks made by Impl.
         */
        public Impl(MarketPurchaseFragmentImpl fragment) {
            super(fragment);
        }

        
        /**
         * Logged-in users get the product dialog directly; otherwise the login listener is
         * registered first so a later LoggedIn status re-runs checkInitialState.
         */
        public void openProductDialog() {
            Analytics.event(Analytics.Event.MarketGoPremiumButtonTap);

            if (getSession().getLoginStatus() == LoginStatus.LoggedIn) {
                fragment.openProductDialog(productList);
            } else {
                startLoginObserver();
                fragment.openLoginDialog();
            }
        }
        

        /**
         * Sets up views, the billing service and the observer; the screen starts in the
         * waiting-for-gateway state until a later step sets another state.
         */
        public void provideView(View inflatedPurchaseView, Bundle savedInstanceState) {
            logger.debug("initializeView");

            rootLayout = inflatedPurchaseView;
            
            visualState = VisualState.BASIC;
            visualStateManager = new MarketPurchaseVisualStateManager(this, rootLayout.findViewById(R.id.root));
            visualStateManager.setStateWaitingForGateway();

            // The observer gets the UI handler and is registered before checkBillingSupported, so
            // the billing reply has a receiver.
            mPurchaseObserver = new MarketPurchaseObserverImpl(fragment, getUiHandler());
            mBillingService = new MarketBillingService();
            mBillingService.setContext(getContext());

            MarketResponseHandler.register(mPurchaseObserver);

            // the answer arrives in the observer's onBillingSupported
            mBillingService.checkBillingSupported(); 
            
            // Turns web addresses in both description texts into tappable links.
            TextView otherDescText = (TextView) inflatedPurchaseView.findViewById(R.id.other_desc_text);
            Linkify.addLinks(otherDescText, Linkify.WEB_URLS);

            TextView benefitDesc_text1 = (TextView) inflatedPurchaseView.findViewById(R.id.desc_text1);
            Linkify.addLinks(benefitDesc_text1, Linkify.WEB_URLS);
        }
        
        
        /**
         * Synchronized so two calls cannot both cancel and replace asyncgwBulkGw at once; only
         * tasks whose data is missing or stale are queued, and with none queued the market checks
         * run immediately.
         */
        synchronized void initiateGwRequests() {
            logger.debug("[IAP] >> initiateGwRequests()");

            VelbedexSession session = getSession();
            
            // cancel a previously started queue
            if (asyncgwBulkGw != null) {
                logger.debug("[IAP] it was. cancelling");
                asyncgwBulkGw.cancel();
            }

            // Read once here and used for the benefits request below.
            final String username = session.getUsername();
            final String sessionId = session.getSessionIdNonBlocking();

            asyncgwBulkGw = new BulkTaskQueue<Object>(null, this);

            // Benefits are fetched only when the cached membership status is stale, for example
            // after invalidate() in a forced refresh or after a confirmed purchase.
            if (!session.getPremiumMembershipStatus().isUptodate()) {
                // add it if it is not up to date
                logger.debug("[IAP] also getting user benefits");
                // Without both a username and a session id no benefits task is queued, and the
                // rest of the flow uses the cached status.
                if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(sessionId)) {
                    userBenefitsGetter = new UserBenefitsGetter(username, sessionId);
                    asyncgwBulkGw.add(userBenefitsGetter);
                } else {
                    // do not perform query
                    logger.debug("[IAP] username or sessionId is empty, rather not getting benefits");
                }

            }

            // Both conditions must hold: an empty list with an expired timestamp loads products,
            // while a non-empty list is never reloaded by this method.
            if (productList.isEmpty() && productListLastLoaded.plus(PRODUCT_LIST_TIMEOUT).isBeforeNow()) {
                // add task
                logger.debug(
                    "[IAP] product list is empty or forcing load, adding task to bulktask, timestamp: {}",
                    productListLastLoaded);
                productPopulator = new MarketProductPopulator();
                asyncgwBulkGw.add(productPopulator);
            }

            // A non-empty queue finishes in bulkTaskQueueFinishedNotification, which ends in the
            // same market checks as the else branch below.
            if (!asyncgwBulkGw.isEmpty()) {
                asyncgwBulkGw.execute();
            } else {
                // nothing in the queue currently
                if (!isMarketServiceConnected()) {
                    Analytics.event(Analytics.Event.MarketCannotConnectToMarket);
                    
                    if (!visualUpdateStatus(session)) {
                        visualStateManager.setStateError(R.string.market_error_market_response_billing_unavailable);
                    }
                    
                } else {
                    checkPendingPurchases(session);
                }
            }
        }

        /*
         * Binds to the market billing service if it is not bound yet.
         */
        private boolean isMarketServiceConnected() {
            // Looks at the static service reference shared by all billing service instances; when
            // it is null it tries to bind and returns what the bind call reports.
            boolean marketServiceAvailable;
            if (MarketBillingService.mService == null) {
                marketServiceAvailable = mBillingService.bindToMarketBillingService();
                logger.debug("isMarketServiceConnected: {}", marketServiceAvailable);
            } else {
                logger.debug("isMarketServiceConnected: true");
                marketServiceAvailable = true;
            }
            return marketServiceAvailable;
        }

        /**
         * Registers this Impl for login changes; onLoginStatusChanged removes it again after the
         * first LoggedIn status.
         */
        public void startLoginObserver() {
            logger.debug("startLoginObserver");
            VelbedexSession session = getSession();
            session.addOnLoginStatusChangedListener(this);
        }


        /**
         * Central re-entry point, called from refresh, login changes, a checkout with a record
         * already present and a successful gateway start-purchase; the screen state is chosen from
         * the current login status.
         */
        protected void checkInitialState() {
            logger.debug("[IAP] initiate gw communication...");

            VelbedexSession session = getSession();
            LoginStatus currentLoginState = session.getLoginStatus();
            logger.debug("[IAP] login state: {}", currentLoginState);
            logger.debug("[IAP] sessionid: {}", session.getSessionIdNonBlocking());

            switch (currentLoginState) {
                // Not logged in means nothing to fetch, so the basic offer screen is shown.
                case NotLoggedIn:
                    logger.debug("[IAP] not logged in, setting basic state");
                    visualStateManager.setStateBasic();
                    break;
                // Logged in shows the waiting state and starts the gateway fetches; results arrive
                // through bulkTaskQueueFinishedNotification.
                case LoggedIn:
                    logger.debug("[IAP] we are logged in, checking if bulktask already initialized...");
                    visualStateManager.setStateWaitingForGateway();
                    initiateGwRequests();
                    break;
                // Unknown login shows the benefits error text while the login listener waits for a
                // LoggedIn status that calls this method again.
                case Unknown:
                    logger.debug("[IAP] login unknown, waiting...");
                    visualStateManager.setStateError(R.string.market_error_response_from_gw_during_get_user_benefits);
                    startLoginObserver();
                    break;
            }
        }


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
            // Records one screen-load event each time the fragment is created.
            Analytics.event(Analytics.Event.MarketScreenLoad);
        }


        /**
         * Each start does a non-forced refresh, so cached products, membership status and stored
         * purchases are kept.
         */
        public void onStart() {
            logger.debug("onStart");
            
            refresh(false);
        }


        /**
         * Undoes the registration and binding done in provideView; both fields are set there, so
         * provideView must have run.
         */
        public void onDestroy() {
            MarketResponseHandler.unregister(mPurchaseObserver);
            mBillingService.unbind();
        }

        
        /**
         * The id is lowercased first, so "Premium_Month" becomes "premium_month" in analytics, the
         * local record and the market request; at most one purchase record of type "PM" per user
         * is started.
         */
        protected void startCheckout(String productIdAnyCase) {
            final String productId = productIdAnyCase.toLowerCase();
            logger.debug("startCheckout: productId: {}", productId);
            
            // Anonymous HashMap subclass with an initializer block, used to build a one-entry map
            // inline.
            Analytics.event(Analytics.Event.MarketProductSelect, new HashMap<String, String>() {{ 
                put("product",productId); }});
            
            visualStateManager.setStateWaitingForGateway();

            MarketPurchaseDB db = new MarketPurchaseDB(getContext());
            VelbedexSession session = getSession();
            final String userId = session.getUserId();

            // The local record is written before the market request so later refreshes and pending
            // checks see the purchase even if the app stops.
            if (!db.hasPurchaseRecord(userId, "PM")) {
                db.startPurchase(userId, "PM", productId);
                try {
                    logger.debug("Turning on: Impl.purchasing");
                    // Flag and product id are set before the request so refresh can delete the
                    // record if no request response ever arrives.
                    purchasing = true;
                    purchasingProductId = productId;
                    // A false return undoes the start: the flag is cleared, an error is shown and
                    // the record is deleted.
                    if (!mBillingService.requestPurchase(productId, getSession().getUserId())) {
                        logger.debug("Turning off: Impl.purchasing");
                        purchasing = false;
                        visualStateManager.setStateError(R.string.market_error_billing_not_supported);
                        // remove purchase record
                        db.deletePurchase(userId, productId);
                    }
                } catch (NullPointerException ex) {
                    logger.debug("Turning off: Impl.purchasing");
                    purchasing = false;
                    logger.error(
                        "Error with requestPurchase, probably market service is unavailable. Maybe he/she did not accepted the market TOS");
                    visualStateManager.setStateError(R.string.market_error_billing_not_supported);
                    // remove purchase record
                    db.deletePurchase(userId, productId);

                    Analytics.event(Analytics.Event.MarketExceptionOccoured);
                }
            } else {
                logger.debug(
                    "A purchase for {} is already in progress for the user {} in the type {}.", productId, userId,
                    "PM");
                // With a record already present no second request is made; the state check lets
                // gateway and stored records show the current status.
                checkInitialState(); // We may let the GW figure out the current subscription status
            }
        }


        /**
         * Runs when asyncgwBulkGw finishes; it reads results only from workers queued in this
         * round, then nulls them so the next round starts clean.
         */
        @Override
        public void bulkTaskQueueFinishedNotification(Object bounceObject) {
            logger.debug("[IAP] bulkTaskQueueFinishedNotification");

            // Both stay null when the matching worker was not queued, which skips their error
            // checks below.
            Either<GatewayException, ArrayList<MarketInAppPurchaseItem>> productResult = null;
            Either<GatewayException, UserBenefits> userBenefitsResult = null;
            
            VelbedexSession session = getSession();

            // if we have product result, process it
            if (productPopulator != null) {
                productResult = productPopulator.getResult();
                if (productResult != null && productResult.isSuccess()) {
                    // Only a successful result replaces the list; on error the previous list is
                    // kept.
                    productList = productResult.getSuccess();
                }
            } else {
                logger.debug("[IAP] no ProductList");
            }

            productPopulator = null;

            // if we have user benefit result, process it
            if (userBenefitsGetter != null) {
                userBenefitsResult = userBenefitsGetter.getResult();

                if (userBenefitsResult != null && userBenefitsResult.isSuccess()) {

                    // Successful benefits become the session's membership status used by
                    // visualUpdateStatus.
                    session.setPremiumMembershipStatus(userBenefitsResult.getSuccess());
                }
            } else {
                logger.debug("[IAP] no UserBenefits");
            }

            userBenefitsGetter = null;

            // Only one error is shown, in this order: product fetch error, empty product list,
            // benefits error; only when none applies do the market checks run.
            if (productResult != null && productResult.isError()) {
                GatewayException error = productResult.getError();
                logger.error("Error response from gateway during getProductList: {}", error);
                visualStateManager.setStateError(R.string.market_error_response_from_gw_during_get_product_list);
            } else if (productResult != null && productResult.getSuccess().size() == 0) {
                logger.error("Error product list is empty");
                visualStateManager.setStateError(R.string.market_error_product_list_is_empty);
            } else if (userBenefitsResult != null && userBenefitsResult.isError()) {
                GatewayException error = userBenefitsResult.getError();
                logger.error("Error response from gateway during getUserBenefits: {}", error);
                visualStateManager.setStateError(R.string.market_error_response_from_gw_during_get_user_benefits);
            } else {
                /*
                 * Get information from the market service
                 */
                if (!isMarketServiceConnected()) {
                    Analytics.event(Analytics.Event.MarketCannotConnectToMarket);
                    
                    if (!visualUpdateStatus(session)) {
                        visualStateManager.setStateError(R.string.market_error_market_response_billing_unavailable);
                    }
                } else {
                    checkPendingPurchases(session);
                }
            }
        }

        /*
         * Asks for notifications of purchases still pending at the market and checks the status of purchases still
         * pending at the gateway. Restores transactions if there is no local purchase record and the billing service
         * needs it.
         */
        private void checkPendingPurchases(VelbedexSession session) {
            // Billing support is read from the cached result of the earlier support check, not
            // asked again.
            logger.debug("checkPendingPurchases, billing supported: {}",mBillingService.checkBillingSupportedCached());
            
            if (!mBillingService.checkBillingSupportedCached()) {
                logger.debug("Billing is not supported. Doing nothing, just updating the UI with subscription details.");
                
                // A premium user still gets the subscription details shown
                if (session.getPremiumMembershipStatus().isPremiumUser()) {
                    visualUpdateStatus(session);
                } else {
                    visualStateManager.setStateError(
                        R.string.market_error_market_may_not_be_set_up);
                }
            }
            else {
                // Restore is requested only when there is no local "PM" record and the billing
                // service reports that a restore is needed; otherwise stored records drive the
                // flow.
                MarketPurchaseDB db = new MarketPurchaseDB(getContext());
                
                if (db.hasPurchaseRecord(session.getUserId(), "PM")
                    || !mBillingService.needRestoreTransactions()) {
                    final String userId = session.getUserId();

                    // These counts decide below whether the UI can be updated at once or must wait
                    // for replies.
                    int pendingMarketPurchasesCount = 0;
                    for (MarketPurchaseDB.StoredPurchase purchase : db.getPendingMarketPurchases(
                        userId, "PM")) {
                        logger.debug("PendingMarketPurchase: {}", purchase);
                        // A market purchase without a notification id cannot be asked about, so it
                        // is logged and not counted.
                        if (purchase.notificationId != null) {
                            pendingMarketPurchasesCount++;
                            // Asks the market to resend the notification; the reply comes back
                            // through the observer as a purchase state change.
                            MarketBillingService.startNotify(getContext(), purchase.notificationId);
                        } else {
                            logger.error("Invalid StoredPurchase: no notificationId, skipping: {}", purchase);
                        }
                    }

                    // No finished listener: each PurchaseStatusCallback sets the UI from its own
                    // result.
                    purchaseStatusQueue = new BulkTaskQueue<Object>(null, null);

                    int pendingGatewayPurchasesCount = 0;
                    for (MarketPurchaseDB.StoredPurchase purchase : db.getPendingGatewayPurchases(
                        userId, "PM")) {
                        logger.debug("PendingGatewayPurchase: {}", purchase);
                        // The purchase id is needed for the gateway status query and the product
                        // id for the later confirmation, so both must be present.
                        if (purchase.productId != null && purchase.purchaseId != null
                            ) {
                            pendingGatewayPurchasesCount++;
                            purchaseStatusQueue.add(purchaseStatusCallback = new PurchaseStatusCallback(
                                purchase.userId, session.getUsername(), session.getSessionIdNonBlocking(),
                                purchase.productId, purchase.purchaseId, purchase.notificationId));
                        } else {
                            // Warning!
                            logger.debug(
                                "Warning: purchaseId or productId is null! Requesting notification for notificationId: {}",
                                purchase.notificationId);
                            // Falls back to a market notification and is not counted, so with only
                            // such records the UI is still updated directly below.
                            MarketBillingService.startNotify(getContext(), purchase.notificationId);
                        }
                    }

                    if (!purchaseStatusQueue.isEmpty()) {
                        purchaseStatusQueue.execute();
                    }

                    /* There is no pending purchase, and service is available.
                     * Reflect immediate status to screen.
                     */
                    if (pendingMarketPurchasesCount == 0 && pendingGatewayPurchasesCount == 0) {
                        // For example, one pending market purchase gives counts 1 and 0, so the
                        // screen keeps its current state until the market reply arrives.
                        visualUpdateStatus(session);
                    }

                } else {
                    // Restored transactions arrive through onRestoreTransactionsResponse and
                    // purchase state changes on the observer.
                    mBillingService.restoreTransactions();
                }
            }
        }


        /**
         * Returns true only for a premium user; callers use false to decide whether to show an
         * error instead.
         */
        public boolean visualUpdateStatus(VelbedexSession session) {
            logger.debug("visualUpdateStatus");
            boolean premiumMembershipStatusUptodate = false;
            if (session.getPremiumMembershipStatus().isPremiumUser()) {
                // The subscription view gets start and expiry dates, and shows renewal as active
                // when the membership is not expiring.
                visualStateManager.setStateSubscribed(session.getPremiumMembershipStatus().getPremiumMembershipStartDate(),
                        session.getPremiumMembershipStatus().getPremiumMembershipExpirityDate(),
                        !session.getPremiumMembershipStatus().isExpiring());
                premiumMembershipStatusUptodate = true;
            } else {

                MarketPurchaseDB db = new MarketPurchaseDB(getContext());
                // A non-premium user with a stored "PM" record sees the in-progress state,
                // otherwise the basic offer.
                if (db.hasPurchaseRecord(session.getUserId(), "PM")) {
                    visualStateManager.setStateInProgress();
                } else {
                    visualStateManager.setStateBasic();
                }
            }
            return premiumMembershipStatusUptodate;
        }
        

        /**
         * A forced refresh drops cached data so everything is fetched again; every refresh then
         * clears an abandoned purchase and re-runs checkInitialState.
         */
        public void refresh(boolean forceRefresh) {
            Analytics.event(Analytics.Event.MarketRefresh);

            logger.debug("[IAP] >> refresh(), forceRefresh: {}", forceRefresh);
            logger.debug("Impl.purchasing: {}", purchasing);

            MarketPurchaseDB db = new MarketPurchaseDB(getContext());
            VelbedexSession session = getSession();
            if (forceRefresh) {
                // Resetting to epoch 0 lets the product time check pass again, although products
                // load only while the list is empty.
                productListLastLoaded = new DateTime(0);
                // Invalidating makes initiateGwRequests fetch user benefits again.
                session.getPremiumMembershipStatus().invalidate();
                visualState = MarketPurchaseVisualStateManager.VisualState.INPROGRESS;
                // Clears local purchase records, so stored pending purchases are no longer
                // followed up after a forced refresh.
                db.purge();
            }

            // Purchasing still true means no request response arrived since startCheckout, so the
            // record is treated as unfinished and deleted.
            if (purchasing && db.hasPurchaseRecord(session.getUserId(), "PM")) {
                logger.error("An unfinished purchase found, deleting it.");
                // Uses the product id kept in startCheckout, since the record was stored under
                // that id.
                db.deletePurchase(session.getUserId(), purchasingProductId);
                logger.debug("Turning off: Impl.purchasing");
                purchasing = false;
                purchasingProductId = "";
                Analytics.event(Analytics.Event.MarketBillingUnfinishedWithoutNotification);
            }

            checkInitialState();
        }
        
        
        /**
         * One-shot 5000 ms timer whose tick interval equals its length; if the screen is still
         * waiting for the gateway when it ends, the status view replaces the waiting state.
         */
        void visualStartWaitForGatewayTimeout() {
            logger.debug("visualStartWaitForGatewayTimeout started.");
            CountDownTimer waitingForGatewayTimer = new CountDownTimer(1000 * 5, 1000 * 5) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // nothing to do
                }
    
                @Override
                public void onFinish() {
                    logger.debug("visualStartWaitForGatewayTimeout finished. currently: {}",
                        visualStateManager.getVisualState());
                    // The callback may run after the fragment has lost its activity; in that case
                    // nothing is done.
                    Activity activity = fragment.getFragmentActivity();
                    if (null != activity) {
                        // The state check and view update are posted to the UI thread because they
                        // change views.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (visualStateManager
                                    .getVisualState() == VisualState.WAITING_FOR_GATEWAY) {
                                    logger.debug("visualStartWaitForGatewayTimeout finished, now updating UI.");
                                    visualUpdateStatus(getSession());
                                } else {
                                    logger.debug("visualStartWaitForGatewayTimeout: We are not waiting currently, doing nothing.");
                                }
                            }
                        });
                    }
                }
            };
            waitingForGatewayTimer.start();
        }

        @Override
        public void OnVisualStateChanged(VisualState state) {
            // Forwards changes from the visual state manager to the hosting fragment.
            fragment.OnVisualStateChanged(state);
        }

        @Override
        public void onLoginStatusChanged(LoginStatus loginStatus, String sessionId) {
            logger.debug("[IAP] new Login status: {}", loginStatus.toString());
            if (loginStatus == LoginStatus.LoggedIn) {

                final VelbedexSession session = getSession();
                if (session != null) {
                    // Removing the listener first makes the resume run once per login.
                    session.removeOnLoginStatusChangedListener(this);
                }
                
                checkInitialState();
            }
        }

        /**
         * Inner class, so its callbacks read and change the enclosing Impl's state; it receives
         * market replies routed by MarketResponseHandler.
         */
        public class MarketPurchaseObserverImpl extends MarketPurchaseObserver {
            private final Logger logger = LoggerFactory.getLogger(MarketPurchaseObserverImpl.class);

            /**
             * Constructor
             *
             * @param fragment
             *            The {@link MarketPurchaseFragmentImpl}.
             * @param handler
             *            The {@link Handler}.
             */
            public MarketPurchaseObserverImpl(MarketPurchaseFragmentImpl fragment, Handler handler) {
                super(fragment, handler);
                logger.debug("PurchaseObserver created.");
            }

            /**
             * This is a reply to checkBillingSupported()
             *
             */
            @Override
            public void onBillingSupported(boolean supported) {
                // Only the unsupported case acts; a supported reply leaves the flow started by
                // onStart to set the screen.
                logger.debug("onBillingSupported: {}", supported);
                if (!supported) {
                    logger.debug("Billing is not supported.");
                    // A premium user keeps seeing subscription details and only the analytics
                    // event differs; others get the set-up error.
                    if (visualUpdateStatus(getSession())) {
                        Analytics.event(Analytics.Event.MarketBillingNotSupportedButAlreadyPM);
                    } else {
                        Analytics.event(Analytics.Event.MarketBillingNotSupported);
                        
                        visualStateManager.setStateError(R.string.market_error_market_may_not_be_set_up);
                    }
                }
            }

            @Override
            public void onPurchaseStateChangeButNoOrders() {
                /* 
                 * Only update the UI when we are waiting for an answer;
                 * otherwise there are no pending items anyway.
                */
                if (visualStateManager
                    .getVisualState() == VisualState.WAITING_FOR_GATEWAY) {
                    logger.debug("Setting default state as there are no pending purchases.");
                    visualUpdateStatus(getSession());
                } else {
                    logger.debug("No purchases: doing nothing as we are not waiting.");
                }
            }
            
            
            /**
             * This replies to a request purchase. A purchase is reported to the gateway, a cancel or refund updates
             * the UI and shows a message.
             */
            @Override
            public void onPurchaseStateChange(PurchaseState purchaseState, String productId, String orderId,
                long purchaseTime, String userId,
                String notificationId, String signedData, String signature) {
                // Handles market notifications for the user: a purchase is reported to the
                // gateway, while a cancel or refund refreshes the screen and shows a message.
                logger.debug("onPurchaseStateChange: {}, {}, {}, {}, {}, {}", purchaseState, productId,
                    orderId, purchaseTime, userId, notificationId);

                VelbedexSession session = getSession();
                String currentUserId = session.getUserId();
                
                // Concatenating with "" avoids calling equals on null; a null current user id
                // becomes the text "null" before comparing.
                final boolean forcurrentuser = ("" + currentUserId).equals(userId);
                
                HashMap<String,String> productFlurry = new HashMap<String, String>();
                productFlurry.put("response", purchaseState.toString());
                productFlurry.put("for_current_user", Boolean.toString(forcurrentuser));
                
                Analytics.event(Analytics.Event.MarketResponseArrive, productFlurry);


                // Messages for another user are only logged and change neither records nor screen.
                if (!forcurrentuser) {
                    logger.error(
                        "onPurchaseStateChange: Warning: Current message is not for the logged in user:{} but for {}.",
                        currentUserId, userId);
                } else {
                    logger.debug("onPurchaseStateChange: OK: Current message IS for the current user {}.",
                        userId);

                    if (purchaseState == PurchaseState.PURCHASED) {
                        logger.debug("Purchase result: purchase: {}", productId);

                        // The gateway is told about the purchase in a one-task queue whose
                        // listener handles the result.
                        visualStateManager.setStateWaitingForGateway();

                        // start and set waiting for startpurchase observer thing
                        startPurchaseQueue = new BulkTaskQueue<Object>(null,
                            startPurchaseObserver =
                                new btqFinishedNotificationInterface<Object>() {

                                    @Override
                                    public void bulkTaskQueueFinishedNotification(Object bounceObject) {
                                        // A null callback means there is nothing to process; the
                                        // field is still cleared below.
                                        if (startPurchaseCallback != null) {
                                            Either<GatewayException, AmfObject> result =
                                                startPurchaseCallback.getResult();

                                            if ((result != null) && result.isSuccess()) {
                                                MarketPurchaseDB db = new MarketPurchaseDB(Impl.this.getContext());
                                                // The gateway reply's string value is stored as the
                                                // purchase id, so the record becomes a pending
                                                // gateway purchase; checkInitialState then leads to
                                                // checkPendingPurchases, which starts the status
                                                // polling.
                                                db.setPurchaseId(startPurchaseCallback.userId,
                                                    "PM", startPurchaseCallback.productId,
                                                    startPurchaseCallback.notificationId,
                                                    result
                                                            .getSuccess()
                                                            .stringValue());
                                                // now, this will start purchasestatus

                                                checkInitialState();
                                            } else {
                                                // Without a gateway purchase id the record cannot
                                                // move on, so an error is shown.
                                                visualStateManager.setStateError(R.string.market_error_response_from_gw_during_start_market_purchase);
                                            }
                                        }

                                        // Cleared after each run so a later queue cannot reuse an
                                        // old callback.
                                        startPurchaseCallback = null;
                                    }

                                });

                        // add new task
                        startPurchaseQueue.add(startPurchaseCallback =
                            new MarketStartPurchaseCallback(
                                    session.getSessionIdNonBlocking(), userId, session.getUsername(),
                                    orderId, signature, signedData,
                                    notificationId, productId));
                        // The callback is assigned to startPurchaseCallback before execute, so the
                        // listener can read it when the queue finishes.
                        startPurchaseQueue.execute();
                    } else if (purchaseState == PurchaseState.CANCELED) {
                        // A canceled purchase refreshes the status view and shows a declined
                        // message.
                        logger.debug("Purchase result: declined, canceled: {}", productId);
                        visualUpdateStatus(session);
                        
                        // Phones show an activity dialog by resource id; tablets first show the
                        // purchase fragment, then a message dialog fragment on top.
                        switch (HWDep.getUserInterface()) {
                        case Phone:
                            Impl.this.fragment.getFragmentActivity().showDialog(R.string.market_error_payment_declined);
                            break;
                        case Tablet:
                            MarketPurchaseFragmentCompat.showInstance(Impl.this.fragment.getFragmentActivity().getSupportFragmentManager());
                            MarketPurchaseNotifications.PurchaseMessageDialogFragment.showInstance(Impl.this.fragment.getFragmentActivity().getSupportFragmentManager(), 
                                R.string.market_error_payment_declined);
                            break;
                        }
                    } else if (purchaseState == PurchaseState.REFUNDED) {
                        // Refunds follow the same pattern as cancels with a refund message.
                        logger.debug("Purchase result: refunded: {}", productId);
                        visualUpdateStatus(session);
                        
                        switch (HWDep.getUserInterface()) {
                        case Phone:
                            Impl.this.fragment.getFragmentActivity().showDialog(R.string.market_error_payment_has_been_refunded);
                            break;
                        case Tablet:
                            MarketPurchaseFragmentCompat.showInstance(Impl.this.fragment.getFragmentActivity().getSupportFragmentManager());
                            MarketPurchaseNotifications.PurchaseMessageDialogFragment.showInstance(Impl.this.fragment.getFragmentActivity().getSupportFragmentManager(), 
                                R.string.market_error_payment_has_been_refunded);
                            break;
                        }
                    }
                }
            }


            /**
             * Response of the service to a purchase request.
             */
            @Override
            public void onRequestPurchaseResponse(MarketRequestPurchase request,
                ResponseCode responseCode) {
                // Any response clears the flag, even an error, so refresh no longer deletes the
                // record for this product.
                logger.debug("Turning off: Impl.purchasing");
                purchasing = false;

                logger.debug("onRequestPurchaseResponse: {}, {}", request, responseCode);
                final String productId = request.productId;
                
                // Each error code logs its own analytics event, except the two error codes that
                // share one; RESULT_OK logs nothing here.
                switch (responseCode) {
                    case RESULT_USER_CANCELED:
                        Analytics.event(Analytics.Event.MarketPurchasePaymentCancelled, new HashMap<String, String>() {{ 
                            put("productId",productId); 
                        }});
                        break;
                    case RESULT_SERVICE_UNAVAILABLE:
                        Analytics.event(Analytics.Event.MarketPurchaseRequestServiceUnavailable, new HashMap<String, String>() {{ 
                            put("productId",productId); 
                        }});
                        break;
                    case RESULT_BILLING_UNAVAILABLE:
                        Analytics.event(Analytics.Event.MarketPurchaseRequestBillingUnavailable, new HashMap<String, String>() {{ 
                            put("productId",productId); 
                        }});
                        break;
                    case RESULT_ITEM_UNAVAILABLE:
                        Analytics.event(Analytics.Event.MarketPurchaseRequestItemUnavailable, new HashMap<String, String>() {{ 
                            put("productId",productId); 
                        }});
                        break;
                    case RESULT_DEVELOPER_ERROR:
                        Analytics.event(Analytics.Event.MarketPurchaseRequestErrored, new HashMap<String, String>() {{ 
                            put("productId",productId); 
                        }});
                        break;
                    case RESULT_ERROR:
                        Analytics.event(Analytics.Event.MarketPurchaseRequestErrored, new HashMap<String, String>() {{ 
                            put("productId",productId); 
                        }});
                        break;
                }

                // Every non-OK code is shown through handleResponseError.
                if (!(responseCode == ResponseCode.RESULT_OK)) {
                    // Error
                    handleResponseError(request, responseCode);
                }
            }

            @Override
            public void onRestoreTransactionsResponse(RestoreTransactions request,
                ResponseCode responseCode) {
                // On failure a premium user without billing still sees subscription details; other
                // errors go to handleResponseError.
                logger.debug("onRestoreTransactionsResponse: {}, {}", request, responseCode);

                if (responseCode == ResponseCode.RESULT_OK) {
                    // Nothing to do.

                } else if (responseCode == ResponseCode.RESULT_BILLING_UNAVAILABLE
                    && getSession().getPremiumMembershipStatus().isPremiumUser()) {
                    // A premium user still gets the subscription details shown
                    visualUpdateStatus(getSession());

                } else {
                    // Error.
                    handleResponseError(request, responseCode);
                }
            }

            /**
             * Maps market response codes to screen states; a user cancel is not an error and
             * restores the status view, and an unknown code is only logged.
             */
            public void handleResponseError(MarketBillingRequest request, ResponseCode responseCode) {
                switch (responseCode) {
                    case RESULT_OK:
                        // Nothing doing here.
                        break;
                    case RESULT_USER_CANCELED:
                        logger.error("[IAP] Warning: {}", request);
                        // The user canceled his or her purchase. There is no error.
                        visualUpdateStatus(getSession());
                        break;
                    case RESULT_SERVICE_UNAVAILABLE:
                        logger.error("[IAP] Service unavailable.");
                        visualStateManager.setStateError(R.string.market_error_market_response_billing_unavailable);
                        break;
                    case RESULT_BILLING_UNAVAILABLE:
                        logger.error("[IAP] Billing unavailable.");
                        visualStateManager.setStateError(R.string.market_error_market_may_not_be_set_up);
                        break;
                    case RESULT_ITEM_UNAVAILABLE:
                        logger.error("[IAP] Item unavailable.");
                        visualStateManager.setStateError(R.string.market_error_market_response_item_unavailable);
                        break;
                    case RESULT_DEVELOPER_ERROR:
                        logger.error("[IAP] Error: {}", request);
                        visualStateManager.setStateError(R.string.market_error_market_response_item_unavailable_or_app_not_signed_for_purchase);
                        break;
                    case RESULT_ERROR:
                        logger.error("[IAP] Error: {}", request);
                        visualStateManager.setStateError(R.string.market_error_billing_not_supported);
                        break;
                    default:
                        logger.error("[IAP] Unhandled responseCode {} in {}", responseCode, request);
                        break;
                }
            }

            /**
             * Receive confirm response and finalize purchase or handle errors
             */
            @Override
            public void onConfirmNotificationRequestResponse(ConfirmNotifications request,
                ResponseCode responseCode) {
                // Reply to the confirmation started after the gateway reported the purchase
                // complete.
                logger.debug("onConfirmNotificationRequestResponse: request: {}, responseCode: {}, productId: {}",
                    request, responseCode, request.productId);

                MarketPurchaseDB db = new MarketPurchaseDB(Impl.this.getContext());

                if (responseCode == ResponseCode.RESULT_OK) {
                    // An OK reply finalizes the record, invalidates the membership status and
                    // restarts the gateway requests, so fresh benefits show the new subscription.
                    db.finalizePurchase(request.userId, request.productId, request.mNotifyId);

                    getSession().getPremiumMembershipStatus().invalidate();
                    initiateGwRequests();
                } else {
                    handleResponseError(request, responseCode);
                }
            }
        }
        
        /**
         * Queued by checkPendingPurchases for each pending gateway purchase; its values are copied
         * at construction, so later session changes do not affect the query.
         */
        class PurchaseStatusCallback extends CallbackThread {
            String productId;
            String purchaseId;
            String username;
            String userId;
            String sessionId;
            String notificationId;
            Either<GatewayException, PurchaseStatus> result;

            public PurchaseStatusCallback(String userId, String username, String sessionId, String productId, String purchaseId, String notificationId) {
                this.userId = userId;
                this.username = username;
                this.sessionId = sessionId;
                this.productId = productId;
                this.purchaseId = purchaseId;
                this.notificationId = notificationId;
            }


            @Override
            protected void doWork() {
                // Only the username, session id and purchase id go to the gateway; the other
                // fields are used for analytics and confirmation.
                result = MarketPurchaseGateway.checkPurchaseStatus(
                    username,
                    sessionId,
                    purchaseId);


                logger.debug("[IAP] >> PurchaseStatusChecker gw returned");
                if (result.isSuccess()) {
                    logger.debug("[IAP] result.getSuccess(): {}", result.getSuccess());
                    VisualState currentVisualState = visualStateManager.getVisualState();
                    switch (result.getSuccess()) {
                        // Still running at the gateway: show in-progress unless an error is
                        // already displayed.
                        case GATEWAY_PURCHASE_STARTED:
                        case GATEWAY_PURCHASE_PENDING:
                            // Keep the error state if there is one
                            if (currentVisualState != VisualState.ERROR) {
                                visualStateManager.setStateInProgress();
                            }
                            break;
                        // Gateway done: the market notification is confirmed, and the reply
                        // arrives in onConfirmNotificationRequestResponse.
                        case GATEWAY_PURCHASE_COMPLETE:
                            Analytics.event(Analytics.Event.MarketGatewayPurchaseComplete, new HashMap<String, String>() {{ 
                                put("productId",productId); 
                            }});
                            // confirm the notification at the market
                            MarketBillingService.startConfirmNotification(
                                fragment.getFragmentActivity(),
                                userId,
                                productId,
                                notificationId,
                                MarketConstants.PurchaseState.PURCHASED);
                            // The waiting state is not set over an error or an in-progress view.
                            if ((currentVisualState != VisualState.ERROR) && (currentVisualState != VisualState.INPROGRESS)) {
                                visualStateManager.setStateWaitingForGateway();
                            }
                            break;
                        case GATEWAY_PURCHASE_ERROR:
                            Analytics.event(Analytics.Event.MarketGatewayPurchaseError, new HashMap<String, String>() {{ 
                                put("productId",productId); 
                            }});
                            visualStateManager.setStateError(R.string.market_error_during_get_purchase_status);
                            break;
                    }
                } else {

                    logger.debug("[IAP] checkPurchaseStatus error: {}", result.getError());
                    // Comparing on the literal means a null error code takes the general branch
                    // instead of throwing.
                    if ("E_INVALID_PURCHASE".equals(result.getError().getResponseErrorCode())) {
                        visualStateManager.setStateError(R.string.market_error_returned_by_check_purchase_status);
                    } else {
                        visualStateManager.setStateError(R.string.market_error_response_from_gw_during_check_purchase_status);
                    }
                }

                logger.debug("[IAP] -- PurchaseStatusChecker job's done.");

            }
        }
    }

    /**
     * Implemented by Impl, which passes itself to the visual state manager and forwards each
     * change to the fragment.
     */
    interface OnVisualStateChangedListener {
        void OnVisualStateChanged(VisualState state);
    }
}
