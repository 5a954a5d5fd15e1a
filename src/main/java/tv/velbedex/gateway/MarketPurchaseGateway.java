/*
 * Static helpers that call Gateway methods and map their AMF replies into typed values wrapped in
 * Either. On a gateway error each method passes the GatewayException through unchanged. On success
 * it reads fields from each element of the reply and builds market history items, product items or
 * a purchase status. No state is kept between calls.
 */
package tv.velbedex.gateway;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.library.player.impl.gateway.GatewayErrorCode;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.market.MarketInAppPurchaseItem;
import tv.velbedex.market.MarketPurchaseHistoryItem;
import tv.velbedex.utils.Either;
import tv.velbedex.utils.Error;
import tv.velbedex.utils.Success;

public class MarketPurchaseGateway {

	private static final Logger logger = LoggerFactory.getLogger(MarketPurchaseGateway.class);
	
	/**
	 * Read from each payment-history element.
	 */
	private static final String KEY_TYPE = "type";
	
	/**
	 * Passed as the first argument of the product-list request.
	 */
	private static final String VALUE_ANDROID_MARKET = "androidmarket";
	
	/**
	 * Despite the VALUE_ prefix, these are the field keys read from each product element.
	 */
	private static final String VALUE_NAME = "name";
	private static final String VALUE_DESCRIPTION = "description";
	private static final String VALUE_PERIOD = "period";
	private static final String VALUE_PRICE = "price";
	private static final String VALUE_PRODUCT_ID = "productId";
	
	private static final String KEY_DUE_DATE = "dueDate";
	private static final String KEY_AMOUNT = "amount";
	private static final String KEY_IS_PAID = "isPaid";

	/**
	 * Matched exactly and case-sensitively against the purchase status string in
	 * checkPurchaseStatus.
	 */
	private static final String VALUE_STATUS_COMPLETE = "complete";
	private static final String VALUE_STATUS_PENDING = "pending";
	private static final String VALUE_STATUS_STARTED = "started";
	private static final String VALUE_STATUS_ERROR = "error";

	private static final String ERROR_STATUS_CAN_NOT_BE_PARSED = "'Status' can not be parsed";
	
	// Store ids passed to the GW product list request.
	public static final String STORE_ID_JP = "UA";

	public static final String STORE_ID_GENERAL = "UI";

	public enum ProductType {
		PREMIUM,
		ADVANCED
	}

	public enum UserAccountType {
		BASIC,
		PREMIUM,
		ADVANCED
	}

	public enum PurchaseStatus {
		GATEWAY_PURCHASE_STARTED,
		GATEWAY_PURCHASE_PENDING,
		GATEWAY_PURCHASE_COMPLETE,
		GATEWAY_PURCHASE_ERROR
	}
	
	/**
	 * Builds one history item per element of the reply's chain, in reply order, so an empty array
	 * yields an empty list. Unlike getProductList, it does not check the fields for null before
	 * building each item.
	 */
	public static Either<GatewayException, List<MarketPurchaseHistoryItem>> getPaymentHistory(String username, String sessionId) {
		logger.debug(">> getPaymentHistory");
		Either<GatewayException, AmfObject> response = Gateway.getPaymentHistory(username, sessionId);

		if(!response.isError()) {
			List<MarketPurchaseHistoryItem> ret = new ArrayList<MarketPurchaseHistoryItem>();
			AmfObject amfResponse = response.getSuccess();

			for(AmfObject element : amfResponse.chainValue) {
				String amount = element.chainExtractString(KEY_AMOUNT);
				String dueDate = element.chainExtractString(KEY_DUE_DATE);
				boolean isPaid = element.chainExtractBoolean(KEY_IS_PAID);
				String type = element.chainExtractString(KEY_TYPE);
				
				MarketPurchaseHistoryItem pp = new MarketPurchaseHistoryItem(amount, dueDate, isPaid, type);
				ret.add(pp);
			}
			return Success.create(ret);
		}

		return Error.create(response.getError());
	}

	public static Either<GatewayException, ArrayList<MarketInAppPurchaseItem>> getProductList() {
		logger.debug(">> getProductList");
		String storeId = null;
		// Locale.equals compares language, country and variant exactly. ja_JP selects the JP
		// store, while plain "ja" or any other locale falls back to the general store.
		if (Locale.getDefault().equals(Locale.JAPAN)) {
			storeId = STORE_ID_JP;
		} else {
			storeId = STORE_ID_GENERAL;
		}
		final Either<GatewayException, AmfObject> response = Gateway.getProductList(VALUE_ANDROID_MARKET, storeId);

		if (!response.isError()) {
			final ArrayList<MarketInAppPurchaseItem> ret = new ArrayList<MarketInAppPurchaseItem>();
			final AmfObject amfResponse = response.getSuccess();

			// Every product must carry all five fields. The first element missing one ends the
			// whole call with MISSING_KEY_OR_INVALID, and items already collected are dropped.
			for (AmfObject element : amfResponse.chainValue) {
				final String name = element.chainExtractString(VALUE_NAME);
				if (name == null) {
					return Error.create(
							new GatewayException("name could not be found",
								GatewayErrorCode.MISSING_KEY_OR_INVALID));
				}
				final String description = element.chainExtractString(VALUE_DESCRIPTION);
				if (description == null) {
					return Error.create(
							new GatewayException("description could not be found",
								GatewayErrorCode.MISSING_KEY_OR_INVALID));
				}
				final String period = element.chainExtractString(VALUE_PERIOD);
				if (period == null) {
					return Error.create(
							new GatewayException( "period could not be found",
								GatewayErrorCode.MISSING_KEY_OR_INVALID));
				}
				final String price = element.chainExtractString(VALUE_PRICE);
				if (price == null) {
					return Error.create(
							new GatewayException("price could not be found",
								GatewayErrorCode.MISSING_KEY_OR_INVALID));
				}
				final String productId = element.chainExtractString(VALUE_PRODUCT_ID);
				if (productId == null) {
					return Error.create(
							new GatewayException("productId could not be found",
									GatewayErrorCode.MISSING_KEY_OR_INVALID));

				}

				// The currency symbol "$", the true flag and UNMANAGED are the same for every
				// product, whichever store id was requested.
				final MarketInAppPurchaseItem item = new MarketInAppPurchaseItem(
						productId,
						name,
						price,
						"$",
						true,
						description,
						period,
						MarketInAppPurchaseItem.Managed.UNMANAGED);
				ret.add(item);
			}
			return Success.create(ret);
		}
		return Error.create(response.getError());
	}

	/**
	 * The reply's success value is read as a plain string and mapped to a PurchaseStatus. Any
	 * other string, including null, becomes a MISSING_KEY_OR_INVALID error whose message carries
	 * the value. For example, "Complete" with a capital C yields "'Status' can not be parsed :
	 * Complete".
	 */
	public static Either<GatewayException, PurchaseStatus> checkPurchaseStatus(
			String username, String sessionId, String purchaseId) {
		logger.debug(">> checkPurchaseStatus");
		Either<GatewayException, AmfObject> response = Gateway
				.checkPurchaseStatus(username, sessionId, purchaseId);

		Either<GatewayException, PurchaseStatus> either;

		if (response.isError()) {
			either = Error.create(response.getError());

		} else {
			String purchaseStatusString = response.getSuccess().stringValue();

			PurchaseStatus ret;

			if (VALUE_STATUS_STARTED.equals(purchaseStatusString)) {
				ret = PurchaseStatus.GATEWAY_PURCHASE_STARTED;

			} else if (VALUE_STATUS_PENDING.equals(purchaseStatusString)) {
				ret = PurchaseStatus.GATEWAY_PURCHASE_PENDING;

			} else if (VALUE_STATUS_COMPLETE.equals(purchaseStatusString)) {
				ret = PurchaseStatus.GATEWAY_PURCHASE_COMPLETE;

			} else if (VALUE_STATUS_ERROR.equals(purchaseStatusString)) {
				ret = PurchaseStatus.GATEWAY_PURCHASE_ERROR;

			} else {
				// Returns early, so either is only assigned on the two normal paths.
				return Error.create(
						new GatewayException(ERROR_STATUS_CAN_NOT_BE_PARSED
								+ " : " + purchaseStatusString,
								GatewayErrorCode.MISSING_KEY_OR_INVALID));
			}

			either = Success.create(ret);
		}
		return either;
	}
}
