/*
 * Fetches the in-app product list from MarketPurchaseGateway as the CallbackThread's work and
 * keeps the outcome for the caller to read afterwards.
 */
package tv.velbedex.market;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.gateway.MarketPurchaseGateway;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.utils.CallbackThread;
import tv.velbedex.utils.Either;

public class MarketProductPopulator extends CallbackThread {

    private static final Logger logger = LoggerFactory.getLogger(MarketProductPopulator.class);

    /**
     * Holds either the GatewayException or the product list; it is null until doWork has run.
     */
    private Either<GatewayException, ArrayList<MarketInAppPurchaseItem>> result;

    @Override
    protected void doWork() {
        logger.debug("doInBackground");

        result = MarketPurchaseGateway.getProductList();
    }

    protected Either<GatewayException, ArrayList<MarketInAppPurchaseItem>> getResult() {
        return result;
    }
}
