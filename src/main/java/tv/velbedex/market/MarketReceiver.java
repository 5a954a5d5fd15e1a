/*
 * Receives three billing broadcasts and passes each one's extras to a MarketBillingService
 * starter; it does no billing work itself.
 */
package tv.velbedex.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Utils;

public class MarketReceiver extends BroadcastReceiver {
	private static final Logger logger = LoggerFactory.getLogger(MarketReceiver.class);

	@Override public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            logger.debug("onReceive: {}, {}", intent, Utils.bundleToString(intent.getExtras()));
			String signedData = intent.getStringExtra("inapp_signed_data");
			String signature = intent.getStringExtra("inapp_signature");
			// A purchase-state change is forwarded only when both the signed data and its
			// signature are non-empty; otherwise it is logged and dropped.
			if (Strings.isNullOrEmpty(signedData) || Strings.isNullOrEmpty(signature)){
				logger.debug("Empty signedData or signature! Aborting process.");
				return;
			}
			MarketBillingService.startPurchaseStateChanged(context, signedData, signature);
		} else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
            logger.debug("onReceive: {}, {}", intent, Utils.bundleToString(intent.getExtras()));
			String notifyId = intent.getStringExtra("notification_id");
			MarketBillingService.startNotify(context, notifyId);
		} else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
			// Missing extras fall back to -1 for the request id and to RESULT_ERROR's ordinal for
			// the code, so an absent code is handled as an error.
			long requestId = intent.getLongExtra("request_id", -1L);
			int responseCodeIndex = intent.getIntExtra("response_code",
					MarketConstants.ResponseCode.RESULT_ERROR.ordinal());
			MarketBillingService.startCheckResponseCode(context, requestId, responseCodeIndex);
		} else {
			// Any other action is only logged.
			logger.warn("unexpected action: {}", action);
		}
	}
}
