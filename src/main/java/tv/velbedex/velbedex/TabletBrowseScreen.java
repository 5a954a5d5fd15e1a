package tv.velbedex.velbedex;

import android.content.Context;
import android.content.Intent;

import tv.velbedex.ve.BrowseActivity;

/**
 * The tablet browse screen, also the tablet's first screen: the content grid of BrowseActivity,
 * filtered by category and type.
 */
public class TabletBrowseScreen extends BrowseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, TabletBrowseScreen.class);
    }

    /**
     * Like PhoneDashboard.createIntent: coming from a main screen, CLEAR_TOP reuses a browse screen
     * already on the stack instead of stacking a new one.
     */
    public static Intent createIntent(Context context, boolean fromMainActivity) {
        final Intent intent = createIntent(context);
        if (fromMainActivity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }
}
