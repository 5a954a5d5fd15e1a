/*
 * Gives code outside this package access to the rpin: an injected Context builds a
 * preferences-backed RsidRpinManagerAndroid, and getRpin simply forwards to it.
 */
package tv.velbedex.player.android.internal.player;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ExposingRpinManager {
    private final RsidRpinManagerAndroid rsidRpinManagerAndroid;

    @Inject
    public ExposingRpinManager(Context context) {
        rsidRpinManagerAndroid = new RsidRpinManagerAndroid(context);
    }

    @SuppressWarnings("unused")
    public String getRpin() {
        return rsidRpinManagerAndroid.getRpin();
    }
}
