/*
 * Shared base for these gateway calls, adding an optional locale override.
 */
package tv.velbedex.velbedex.gateway;

import java.util.Locale;

import tv.velbedex.library.player.impl.gateway.GatewayBase;

public class GatewayCall extends GatewayBase {
    protected static final boolean GWLOG_ENABLED = true;

    /**
     * When null, each call falls back to GWUtil.getFixedupLocale.
     */
    public Locale locale;
}
