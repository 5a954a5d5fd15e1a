/*
 * Handles in-app billing notification extras that reach a screen. A bundle carrying both a
 * signature and signed data is either forwarded to the purchase activity or verified on the spot.
 * For a canceled or refunded purchase, the stored purchase is deleted and an error dialog is
 * shown. A static list of user and order keys, shared by every call in the process, stops an order
 * from being handled twice. createDialog builds the alert for both the activity path and the
 * nested dialog fragment.
 */
package tv.velbedex.market;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.kombajn.core.R;
import tv.velbedex.velbedex.PhoneTabbedChannelListActivity;
import tv.velbedex.velbedex.TabletBrowseScreen;

public class MarketPurchaseNotifications {

	private static final Logger logger = LoggerFactory.getLogger(MarketPurchaseNotifications.class);

	/**
	 * Holds one userId_orderId key per order already handled; entries are only ever added, so a
	 * key lasts as long as the loaded class.
	 */
	private static ArrayList<String> shownPurchaseNotifications = new ArrayList<String>();

	/**
	 * Returns true whenever both billing keys are present, even if verification fails or the
	 * context matches no branch; returns false for null extras or a missing key.
	 */
	public static final boolean processNotificationBundle(final Context context, final Bundle extras) {
		boolean result = false;
		logger.debug("processNotificationBundle: context: {}", context);
		if (null != extras && extras.containsKey("inapp_signature") && extras.containsKey("inapp_signed_data")) {
			logger.debug("processNotificationBundle: {}", extras);
			// The phone list screen does no verification; it hands the whole bundle to
			// MarketPurchaseActivity, which can call back in as the context and take the branch
			// below.
			if (context instanceof PhoneTabbedChannelListActivity) {
				logger.debug("processNotificationBundle PhoneBrowseScreen: MarketPurchase notification from framework!");
				final Intent intent = MarketPurchaseActivity.createIntent(context);
				intent.putExtras(extras);
				context.startActivity(intent);
			} else if (context instanceof MarketPurchaseActivity || context instanceof TabletBrowseScreen) {
				logger.debug("processNotificationBundle: MarketPurchaseActivity");
				final ArrayList<MarketSecurity.VerifiedPurchase> purchases = MarketSecurity.verifyPurchase(extras.getString("inapp_signed_data"),
						extras.getString("inapp_signature"),false);
				if (null != purchases && !purchases.isEmpty()) {
					// Only the first verified purchase is examined; any others in the list are
					// ignored.
					final MarketSecurity.VerifiedPurchase purchase = purchases.get(0);
					if (shownPurchaseNotifications.indexOf(purchase.userId + "_" + purchase.orderId) == -1) {
						// The key is recorded before the state is checked, so a completed
						// purchase's order is also marked as handled and later repeats are
						// skipped.
						shownPurchaseNotifications.add(purchase.userId + "_" + purchase.orderId);
						if (purchase.purchaseState == MarketConstants.PurchaseState.CANCELED) {
							// Deletion goes by user and product, not by order, so any stored row
							// for that product and user is removed.
							new MarketPurchaseDB(context).deletePurchase(purchase.userId, purchase.productId);

							if (context instanceof MarketPurchaseActivity) {
								logger.debug("Phone declined.");
								((MarketPurchaseActivity)context).showDialog(R.string.market_error_payment_declined);
							} else if (context instanceof TabletBrowseScreen) {
								logger.debug("Tablet declined.");
								// On tablets the purchase fragment is shown first, then the
								// message dialog is added on the same fragment manager.
								MarketPurchaseFragmentCompat.showInstance(getFragmentManager((TabletBrowseScreen) context));

								PurchaseMessageDialogFragment.showInstance(getFragmentManager((TabletBrowseScreen) context),
										R.string.market_error_payment_declined);
							}
						} else if (purchase.purchaseState == MarketConstants.PurchaseState.REFUNDED) {
							new MarketPurchaseDB(context).deletePurchase(purchase.userId, purchase.productId);

							if (context instanceof MarketPurchaseActivity) {
								logger.debug("Phone refunded.");
								((MarketPurchaseActivity)context).showDialog(R.string.market_error_payment_has_been_refunded);
							} else if (context instanceof TabletBrowseScreen) {
								logger.debug("Tablet refunded.");
								MarketPurchaseFragmentCompat.showInstance(getFragmentManager((TabletBrowseScreen) context));

								PurchaseMessageDialogFragment.showInstance(getFragmentManager((TabletBrowseScreen) context),
										R.string.market_error_payment_has_been_refunded);
							}
						} else {
							// For any other state nothing is deleted and no dialog appears; the
							// order key is still kept.
							logger.error("No dialog for a complete purchase.");
						}
					} else {
						logger.debug("Skipping already shown order notification dialog.");
					}
				} else {
					logger.error("processNotificationBundle: Invalid signedData or signature.");
				}
			} else {
				logger.debug("gebasz: Nincs ilyen, context: {}", context);
			}
			result = true;
		}
		return result;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static FragmentManager getFragmentManager(FragmentActivity activity) {
		return activity.getSupportFragmentManager();
	}

	public static final Dialog createDialog(final Context context, final int id) {
		Dialog dialog = null;
		// Only the two error message ids produce a dialog; any other id returns null.
		if (id == R.string.market_error_payment_declined || id == R.string.market_error_payment_has_been_refunded) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(id).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
		}

		return dialog;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PurchaseMessageDialogFragment extends DialogFragment {

		public static PurchaseMessageDialogFragment  showInstance(final FragmentManager fm, final int id) {
			PurchaseMessageDialogFragment df = new PurchaseMessageDialogFragment();
			Bundle args = new Bundle();
			args.putInt("message", id);
			df.setArguments(args);
			// The tag includes the message id, so declined and refunded dialogs get distinct tags,
			// for example "PurchaseMessageDialogFragment" followed by the id value.
			df.show(fm, PurchaseMessageDialogFragment.class.getSimpleName() + id);
			return df;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog is rebuilt from the stored argument, so a recreated fragment shows the
			// same message.
			return createDialog(getActivity(), getArguments().getInt("message"));
		}

	}

}
