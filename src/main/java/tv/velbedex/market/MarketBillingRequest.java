package tv.velbedex.market;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One request to the Market billing service. A request that cannot run because the service is not
 * bound yet is queued and run once the binding is made.
 */
public abstract class MarketBillingRequest {

    private static final Logger logger = LoggerFactory.getLogger(MarketBillingRequest.class);

    protected final MarketBillingService service;
    private final int startId;
    protected long requestId;

    public MarketBillingRequest(MarketBillingService service, int startId) {
        this.service = service;
        this.startId = startId;
    }

    public int getStartId() {
        return startId;
    }

    /**
     * Runs the request now if the service is bound, otherwise queues it and starts the binding.
     *
     * @return false only when the request could neither run nor be queued
     */
    public boolean runRequest() {
        if (runIfConnected()) {
            return true;
        }
        if (service.bindToMarketBillingService()) {
            MarketBillingService.mPendingRequests.add(this);
            return true;
        }
        return false;
    }

    /**
     * A request that Market answers later is kept by its request id until the response code
     * arrives.
     *
     * @return true if the request ran
     */
    public boolean runIfConnected() {
        if (MarketBillingService.mService != null) {
            try {
                requestId = run();
                logger.debug("request id: {}", requestId);
                if (requestId >= 0) {
                    MarketBillingService.mSentRequests.put(requestId, this);
                }
                return true;
            } catch (RemoteException e) {
                onRemoteException(e);
            }
        }
        return false;
    }

    /**
     * The binding is dropped, so the next request binds again.
     */
    protected void onRemoteException(RemoteException e) {
        logger.warn("remote billing service crashed", e);
        MarketBillingService.mService = null;
    }

    /**
     * Sends the request.
     *
     * @return the request id Market gave the request, or
     *     {@link MarketConstants#BILLING_RESPONSE_INVALID_REQUEST_ID} when no response code follows
     */
    protected abstract long run() throws RemoteException;

    /**
     * Called with the response code Market sends later for this request.
     */
    protected void responseCodeReceived(Context context, MarketConstants.ResponseCode responseCode) {
    }

    protected Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString(MarketConstants.BILLING_REQUEST_METHOD, method);
        request.putInt(MarketConstants.BILLING_REQUEST_API_VERSION, 1);
        request.putString(MarketConstants.BILLING_REQUEST_PACKAGE_NAME, service.getPackageName());
        return request;
    }

    protected void logResponseCode(String method, Bundle response) {
        MarketConstants.ResponseCode responseCode = MarketConstants.ResponseCode.valueOf(
                response.getInt(MarketConstants.BILLING_RESPONSE_RESPONSE_CODE));
        logger.debug("{} received {}", method, responseCode);
    }
}
