package tv.velbedex.market;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nonces for the billing requests and the reading of the signed purchase data Market sends back.
 * The app carries no Market public key, so the signature itself is not checked; the nonce ties the
 * data to a request this app made.
 */
public final class MarketSecurity {

    private static final Logger logger = LoggerFactory.getLogger(MarketSecurity.class);
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Nonces of requests whose purchase information has not arrived yet.
     */
    private static final HashSet<Long> knownNonces = new HashSet<Long>();

    private MarketSecurity() {
    }

    /**
     * One order of the signed purchase data.
     */
    public static class VerifiedPurchase {
        public final MarketConstants.PurchaseState purchaseState;
        public final String notificationId;
        public final String productId;
        public final String orderId;
        public final long purchaseTime;
        /**
         * The developer payload of the purchase request, which carries the user id.
         */
        public final String userId;

        public VerifiedPurchase(MarketConstants.PurchaseState purchaseState, String notificationId, String productId,
                                String orderId, long purchaseTime, String userId) {
            this.purchaseState = purchaseState;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.userId = userId;
        }

        @Override
        public String toString() {
            return "VerifiedPurchase{purchaseState=" + purchaseState + ", notificationId=" + notificationId
                    + ", productId=" + productId + ", orderId=" + orderId + ", purchaseTime=" + purchaseTime
                    + ", userId=" + userId + '}';
        }
    }

    public static synchronized long generateNonce() {
        long nonce = RANDOM.nextLong();
        knownNonces.add(nonce);
        return nonce;
    }

    public static synchronized void removeNonce(long nonce) {
        knownNonces.remove(nonce);
    }

    public static synchronized boolean isNonceKnown(long nonce) {
        return knownNonces.contains(nonce);
    }

    /**
     * Reads the orders of the signed data.
     *
     * @param checkNonce true when the data answers a request of this app: its nonce must be known,
     *     and it is used up here
     * @return the orders, or null when the data cannot be read or its nonce is unknown
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature, boolean checkNonce) {
        if (signedData == null) {
            logger.error("data is null");
            return null;
        }

        JSONObject jObject;
        JSONArray jTransactionsArray;
        long nonce;
        try {
            jObject = new JSONObject(signedData);
            nonce = jObject.optLong("nonce");
            jTransactionsArray = jObject.optJSONArray("orders");
        } catch (JSONException e) {
            logger.error("signed data is not JSON: {}", signedData, e);
            return null;
        }

        if (checkNonce) {
            if (!isNonceKnown(nonce)) {
                logger.warn("Nonce not found: {}", nonce);
                return null;
            }
            removeNonce(nonce);
        }

        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        if (jTransactionsArray != null) {
            try {
                for (int i = 0; i < jTransactionsArray.length(); i++) {
                    JSONObject jElement = jTransactionsArray.getJSONObject(i);
                    MarketConstants.PurchaseState purchaseState = MarketConstants.PurchaseState.valueOf(jElement.getInt("purchaseState"));
                    String productId = jElement.getString("productId");
                    long purchaseTime = jElement.getLong("purchaseTime");
                    String orderId = jElement.optString("orderId", "");
                    String notifyId = jElement.has("notificationId") ? jElement.getString("notificationId") : null;
                    String developerPayload = jElement.optString("developerPayload", null);
                    purchases.add(new VerifiedPurchase(purchaseState, notifyId, productId, orderId, purchaseTime, developerPayload));
                }
            } catch (JSONException e) {
                logger.error("JSON exception: ", e);
                return null;
            }
        }
        return purchases;
    }
}
