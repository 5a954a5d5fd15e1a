package tv.velbedex.velbedex.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Intent checks.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    /**
     * Whether some activity on the device can be started with the intent.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }
}
