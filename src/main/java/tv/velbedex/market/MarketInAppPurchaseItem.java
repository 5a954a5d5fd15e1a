/*
 * Describes one purchasable product as plain public fields and renders them all for logging; being
 * Serializable, an instance can be written out whole with standard Java serialization.
 */
package tv.velbedex.market;

import com.google.common.base.MoreObjects;

import java.io.Serializable;

public class MarketInAppPurchaseItem implements Serializable {
    public static enum Managed {
        MANAGED,
        UNMANAGED
    }

    public String productId;
    public String nameId;
    public String title;
    public String price;
    public String currency;
    public boolean currencyIsAPrefix;
    public String description;
    public String period;
    public Managed isManaged;

    /**
     * The constructor does not take nameId, so it stays null until a caller assigns it; cip is
     * stored as currencyIsAPrefix and managed as isManaged.
     */
    public MarketInAppPurchaseItem(String productId, String title, String price, String currency, boolean cip, String description, String period, Managed managed) {
        this.productId = productId;
        this.title = title;
        this.price = price;
        this.currency = currency;
        currencyIsAPrefix = cip;
        this.description = description;
        this.period = period;
        isManaged = managed;
    }

    @Override
    public String toString() {
        // Guava's toStringHelper prints every field, including null ones, as
        // MarketInAppPurchaseItem{productId=..., nameId=null, ...}.
        return MoreObjects.toStringHelper(this)
                .add("productId", productId)
                .add("nameId", nameId)
                .add("title", title)
                .add("price", price)
                .add("currency", currency)
                .add("currencyIsAPrefix", currencyIsAPrefix)
                .add("description", description)
                .add("period", period)
                .add("isManaged", isManaged)
                .toString();
    }
}
