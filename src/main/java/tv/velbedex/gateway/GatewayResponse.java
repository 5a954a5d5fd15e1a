package tv.velbedex.gateway;

/**
 *
 * GatewayResponse contains any kind of gateway response. If the response is
 * successful, this object contains a response data.
 * 
 *
 */
public class GatewayResponse {
    public static enum STATUS {
        SUCCESS, NONETWOK, ERROR
    }

    public GatewayResponseError	error = null;
    public Object				bounceData = null;
    public Object				gatewayData = null;
    /**
     * Starts as ERROR, so a response never marked SUCCESS reads as failed.
     */
    public STATUS               status = STATUS.ERROR;
}
