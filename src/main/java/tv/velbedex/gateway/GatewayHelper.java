/*
 * Fetches a session's user settings, returning null instead of propagating the settings call's own
 * exception type.
 */
package tv.velbedex.gateway;

import tv.velbedex.velbedex.gateway.GetUserSettingsCall;

public class GatewayHelper {

    public static GetUserSettingsCall.GetUserSettingsCallResult getUserSharePreferences(final String sessionId) {
        GetUserSettingsCall.GetUserSettingsCallResult result = null;
        try {
            result = new GetUserSettingsCall().call(sessionId);
        } catch (GetUserSettingsCall.GetUserSettingsCallException e) {
            // Nop
        }

        return result;
    }
}
