/*
 * Starts a market purchase with the gateway on a callback thread and keeps the outcome for the
 * caller. doWork sends the user name, session id, order id, signed data and signature to
 * Gateway.startMarketPurchase and stores the Either it returns. On success the AmfObject's string
 * value is logged as the purchase id. On failure the request identifiers are logged at debug level
 * and the GatewayException at error level.
 */
package tv.velbedex.market;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.gateway.Gateway;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.utils.CallbackThread;
import tv.velbedex.utils.Either;

public class MarketStartPurchaseCallback extends CallbackThread
{
    private static final Logger logger = LoggerFactory.getLogger( MarketStartPurchaseCallback.class );

    private final String sessionId;
    /**
     * Stays null until doWork assigns it, so getResult returns null if it is read before the work
     * has run.
     */
    private Either<GatewayException, AmfObject> result;
    final String userId;
    final String userName;
    final String orderId;
    final String signature;
    final String signedData;
    final String notificationId;
    final String productId;

    public MarketStartPurchaseCallback(
            final String sessionId,
            final String userId,
            final String userName,
            final String orderId,
            final String signature,
            final String signedData,
            final String notificationId,
            final String productId )
    {
        this.sessionId = sessionId;
        this.userId = userId;
        this.userName = userName;
        this.orderId = orderId;
        this.signature = signature;
        this.signedData = signedData;
        this.notificationId = notificationId;
        this.productId = productId;
    }

    @Override
    protected void doWork()
    {
        // userId, notificationId and productId are kept on the instance but are not part of this
        // request.
        result = Gateway.startMarketPurchase(
                userName,
                sessionId,
                orderId,
                signedData,
                signature
        );

        if ( result.isSuccess() ) {
            logger.debug( "startMarketPurchase has a purchaseId: {}", result.getSuccess().stringValue() );
        } else {
            // The identifiers go to debug level and the exception to error level, so error-only
            // logging still records the failure without the session id.
            logger.debug( "Error starting Gateway.startMarketPurchase(userName: {}, sessionId: {}, orderId: {})",
                    userName,
                    sessionId,
                    orderId
            );
            logger.error( "[Error] Gateway.startMarketPurchase: {}", result.getError() );
        }
    }

    /**
     * Hands back the same Either object that doWork stored. The caller checks isSuccess before
     * reading either side.
     */
    public Either<GatewayException, AmfObject> getResult()
    {
        return result;
    }
}
