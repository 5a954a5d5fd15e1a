package tv.velbedex.market;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Nonces for the billing requests. The app carries no Market public key, so the signed purchase
 * data Market sends back cannot be checked and is refused.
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

    /**
     * The app carries no Market public key to check the signature of the signed data against, so
     * no purchase data is trusted.
     *
     * @return null: the data is refused
     */
    public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature, boolean checkNonce) {
        logger.error("No Market public key to check the signature with, purchase data refused: {}", signedData);
        return null;
    }
}
