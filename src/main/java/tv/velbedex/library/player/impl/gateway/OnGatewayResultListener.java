/*
 * Callback for a gateway call's AMF result or its GatewayException.
 */
package tv.velbedex.library.player.impl.gateway;

import tv.velbedex.library.player.impl.rtmp.AmfObject;

public interface OnGatewayResultListener {
    public void onGatewayResult(AmfObject result);
    public void onGatewayException(GatewayException gatewayException);
}
