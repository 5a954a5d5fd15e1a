package tv.velbedex.market;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Utils;

/**
 * Base for billing callbacks. The post methods move state changes onto the handler's thread before
 * the abstract callbacks run.
 */
public abstract class MarketPurchaseObserver {

	private static final Logger logger = LoggerFactory.getLogger(MarketPurchaseObserver.class);

	/**
	 * Parameter list of Activity.startIntentSender(IntentSender, Intent fillIn, flagsMask,
	 * flagsValues, extraFlags).
	 */
	private static final Class<?>[] START_INTENT_SENDER_SIG = { IntentSender.class, Intent.class, int.class, int.class, int.class };

	private final MarketPurchaseFragmentImpl mFragment;
	private final Handler mHandler;

	private Method mStartIntentSender;
	/**
	 * One array is reused by every call. All five slots are overwritten each time.
	 */
	private Object[] mStartIntentSenderArgs = new Object[5];

	public MarketPurchaseObserver(final MarketPurchaseFragmentImpl fragment, final Handler handler) {
		logger.debug("MarketPurchaseObserver created.");
		mFragment = fragment;
		mHandler = handler;

		// The lookup runs once, against the activity the fragment holds at construction time.
		initCompatibilityLayer();
	}

	private void initCompatibilityLayer() {
		try {
			// getMethod finds public methods only, including inherited ones.
			mStartIntentSender = mFragment.getFragmentActivity().getClass().getMethod("startIntentSender", START_INTENT_SENDER_SIG);
		} catch (SecurityException e) {
			// A null method makes startBuyPageActivity fall back to PendingIntent.send.
			mStartIntentSender = null;
		} catch (NoSuchMethodException e) {
			mStartIntentSender = null;
		}
	}

	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		logger.debug("startBuyPageActivity: {}, {}, {}", pendingIntent, intent, Utils.bundleToString(intent.getExtras()));
		if (mStartIntentSender != null) {
			// The activity offers startIntentSender(); invoke it via reflection.
			try {
				mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
				mStartIntentSenderArgs[1] = intent;
				// A zero flagsMask, flagsValues and extraFlags leave the intent's flags unchanged.
				mStartIntentSenderArgs[2] = Integer.valueOf(0);
				mStartIntentSenderArgs[3] = Integer.valueOf(0);
				mStartIntentSenderArgs[4] = Integer.valueOf(0);
				mStartIntentSender.invoke(mFragment.getFragmentActivity(), mStartIntentSenderArgs);
			} catch (Exception e) {
				logger.error("error starting activity", e);
			}
		} else {
			// No startIntentSender(); send the pending intent directly.
			try {
				// The intent acts as fill-in data for the pending intent. The request code is 0.
				pendingIntent.send(mFragment.getFragmentActivity(), 0, intent);
			} catch (PendingIntent.CanceledException e) {
				logger.error("error starting activity", e);
			}
		}
	}

	/**
	 * Posts a purchase state change to the handler, which then calls
	 * {@link #onPurchaseStateChange}.
	 *
	 * @param purchaseState
	 *            the purchase state of the product
	 * @param itemId
	 *            a string identifying a product for sale
	 * @param orderId
	 *            a string identifying the order
	 * @param purchaseTime
	 *            the time the product was purchased, in milliseconds
	 * @param userId
	 *            the user the purchase belongs to
	 */
	public void postPurchaseStateChange(final MarketConstants.PurchaseState purchaseState, final String itemId,
			final String orderId, final long purchaseTime, final String userId, final String notificationId,
			final String signedData, final String signature) {
		logger.debug("postPurchaseStateChange: {}, {}, {}, {}, {}", purchaseState, itemId, orderId, purchaseTime, userId);
		// Runs later on the handler's thread, in posting order, not on the caller's thread.
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, orderId, purchaseTime, userId, notificationId, signedData, signature);
			}
		});
	}

	public void postPurchaseStateNoOrders() {
		logger.debug("postPurchaseStateNoOrders");
		// Posted through the same handler, so it stays in order with state-change posts.
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChangeButNoOrders();
			}
		});
	}

	/**
	 * Called with the result of the billing support check.
	 *
	 * @param supported
	 *            true if in-app billing is supported.
	 */
	public abstract void onBillingSupported(boolean supported);

	/**
	 * Called on the handler thread when a purchase state changes.
	 *
	 * @param purchaseState
	 *            the purchase state of the product
	 * @param itemId
	 *            a string identifying a product for sale
	 * @param orderId
	 *            a string identifying the order
	 * @param purchaseTime
	 *            the time the product was purchased, in milliseconds
	 * @param userId
	 *            the user the purchase belongs to
	 */
	public abstract void onPurchaseStateChange(MarketConstants.PurchaseState purchaseState, String itemId,
			String orderId, long purchaseTime, String userId, String notificationId, String signedData, String signature);

	/**
	 * Called on the handler thread when a state change arrives with no orders in it.
	 */
	public abstract void onPurchaseStateChangeButNoOrders();

	/**
	 * Called with the response to a {@link MarketRequestPurchase} request.
	 *
	 * @param request
	 *            the {@link MarketRequestPurchase} request.
	 * @param responseCode
	 *            the response status
	 */
	public abstract void onRequestPurchaseResponse(MarketRequestPurchase request,
			MarketConstants.ResponseCode responseCode);

	/**
	 * Called with the response to a
	 * {@link MarketBillingService.RestoreTransactions} request.
	 *
	 * @param request
	 *            a {@link MarketBillingService.RestoreTransactions} request.
	 * @param responseCode
	 *            the response status
	 */
	public abstract void onRestoreTransactionsResponse(MarketBillingService.RestoreTransactions request,
			MarketConstants.ResponseCode responseCode);

	public abstract void onConfirmNotificationRequestResponse(MarketBillingService.ConfirmNotifications confirmNotifications,
			MarketConstants.ResponseCode responseCode);

}
