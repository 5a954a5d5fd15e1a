/*
 * Sends a purchase request for one product to the billing service and later reacts to the code
 * returned for it. run builds the REQUEST_PURCHASE bundle, passes the returned purchase
 * PendingIntent to MarketResponseHandler, and returns REQUEST_ID or the invalid-id constant.
 * responseCodeReceived removes the stored purchase row for userId and productId on each listed
 * failure code and records an analytics event. It then forwards every code to
 * MarketResponseHandler.
 */
package tv.velbedex.market;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.google.common.base.MoreObjects;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.analytics.Analytics;
import tv.velbedex.android.Utils;

/**
 * A REQUEST_PURCHASE message to Android Market
 */
public class MarketRequestPurchase extends MarketBillingRequest {

	private static final Logger logger = LoggerFactory.getLogger(MarketRequestPurchase.class);

	/**
	 * Together with userId, this is also the key that deletePurchase uses on failure.
	 */
	public final String			productId;
	public final String			userId;

	public MarketRequestPurchase(MarketBillingService marketBillingService, String productId, String userId) {
		super(marketBillingService, -1);
		this.productId = productId;
		this.userId = userId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override protected long run() throws RemoteException {
		Bundle request = makeRequestBundle("REQUEST_PURCHASE");
		request.putString("ITEM_ID", productId);
		// The payload is added only when userId is non-null.
		if (userId != null) {
			request.putString("DEVELOPER_PAYLOAD", userId);
		}

		logger.debug("MarketRequestPurchase: {}", Utils.bundleToString(request));

		// Send the request to Market.
		Bundle response = MarketBillingService.mService.sendBillingRequest(request);

		// A reply without PURCHASE_INTENT means the request failed, so the invalid-id constant is
		// returned instead of a request id.
		PendingIntent pi = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
		if (pi == null) {
			logger.error("Error with requestPurchase");
			return MarketConstants.BILLING_RESPONSE_INVALID_REQUEST_ID;
		} else {
			logger.debug("{}", pi);
			Intent intent = new Intent();
			// A fresh empty Intent is passed along with the PendingIntent.
			MarketResponseHandler.buyPageIntentResponse(pi, intent);
			// A reply without REQUEST_ID also yields the invalid-id constant.
			return response.getLong("REQUEST_ID", MarketConstants.BILLING_RESPONSE_INVALID_REQUEST_ID);
		}
	}

	@Override protected void responseCodeReceived(final Context context, MarketConstants.ResponseCode responseCode) {
		final MarketPurchaseDB db = new MarketPurchaseDB(context);
		// Each listed failure code deletes the pending purchase row and sends its own analytics
		// event. Any code not listed takes default and keeps the row.
		switch(responseCode) {
		case RESULT_USER_CANCELED: {
			db.deletePurchase(userId, productId);
			// The double-brace HashMap is an anonymous subclass whose initializer reads the final
			// productId field.
			Analytics.event(Analytics.Event.MarketPurchasePaymentCancelled, new HashMap<String, String>() {{
				put("productId", productId);
			}});
			break;
		}
		case RESULT_SERVICE_UNAVAILABLE: {
			db.deletePurchase(userId, productId);
			Analytics.event(Analytics.Event.MarketPurchaseRequestServiceUnavailable, new HashMap<String, String>() {{
				put("productId", productId);
			}});
			break;
		}
		case RESULT_BILLING_UNAVAILABLE: {
			db.deletePurchase(userId, productId);
			Analytics.event(Analytics.Event.MarketPurchaseRequestBillingUnavailable, new HashMap<String, String>() {{
				put("productId", productId);
			}});
			break;
		}
		case RESULT_ITEM_UNAVAILABLE: {
			db.deletePurchase(userId, productId);
			Analytics.event(Analytics.Event.MarketPurchaseRequestItemUnavailable, new HashMap<String, String>() {{
				put("productId", productId);
			}});
			break;
		}
		case RESULT_DEVELOPER_ERROR: {
			db.deletePurchase(userId, productId);
			Analytics.event(Analytics.Event.MarketPurchaseRequestDeveloperErrored, new HashMap<String, String>() {{
				put("productId", productId);
			}});
			break;
		}
		case RESULT_ERROR: {
			db.deletePurchase(userId, productId);
			Analytics.event(Analytics.Event.MarketPurchaseRequestErrored, new HashMap<String, String>() {{
				put("productId", productId);
			}});
			break;
		}
		default:
			break;
		}
			
		// Runs for every code, after the database cleanup.
		MarketResponseHandler.responseCodeReceived(this, responseCode);
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("productId", productId)
				.add("userId", userId).toString();
	}
}
