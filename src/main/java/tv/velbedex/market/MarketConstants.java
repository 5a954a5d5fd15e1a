package tv.velbedex.market;

/**
 * Values of the Market in-app billing (version 1) protocol.
 */
public final class MarketConstants {

    private MarketConstants() {
    }

    /**
     * The response codes for a request, in the order of their numeric values, so a code sent as
     * an int maps back through {@link #valueOf(int)}.
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * A number outside the known codes counts as RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = values();
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    /**
     * The possible states of an in-app purchase, in the order of their numeric values.
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        /**
         * A number outside the known states counts as CANCELED.
         */
        public static PurchaseState valueOf(int index) {
            PurchaseState[] values = values();
            if (index < 0 || index >= values.length) {
                return CANCELED;
            }
            return values[index];
        }
    }

    /**
     * The request id of a request that Market answers at once, without a later response code.
     */
    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

    // Keys of the request bundle
    static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
    static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
    static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";

    // Key of the response bundle
    static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
}
