package tv.velbedex.centrallog.extension;

import java.util.Map;

import quince.Preconditions;

import tv.velbedex.centrallog.message.MessageComponent;

/**
 * Adds product type and version information to the message.
 */
public class ProductExtension implements MessageComponent {
    private final String product;
    private final String productLine;
    private final String version;

    /**
     * Creates a new extension.
     * @param product the product name
     * @param productLine the product line
     * @param version the application version
     */
    public ProductExtension(String product, String productLine, String version) {
        // Values are checked once here; process() then writes them unchanged into every message.
        this.product = Preconditions.checkNotNull(product);
        this.productLine = Preconditions.checkNotNull(productLine);
        this.version = Preconditions.checkNotNull(version);
    }

    @Override
    public void process(Map<String, Object> params) {
        // Keys use snake_case, so productLine is written as product_line.
        params.put("product", this.product);
        params.put("product_line", this.productLine);
        params.put("version", version);
        // The only field not taken from the constructor; it is the same for every message.
        params.put("platform", "mobile app");
    }
}
