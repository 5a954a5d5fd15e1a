package tv.velbedex.list.provider;

/**
 * Reasons returned in place of items. In GatewayProvider only NO_ITEMS_AT_ALL and NO_MORE_ITEMS
 * end the list.
 */
public enum GatewayListError {
    /**
     * No more items in the list.
     */
    NO_MORE_ITEMS,

    /**
     * No items in the list.
     */
    NO_ITEMS_AT_ALL,

    /**
     * Can't retrieve items from list due to network error.
     */
    NETWORK_ERROR,

    /**
     * Can't retrieve items from list due to gateway error.
     */
    GATEWAY_ERROR
}
