package tv.velbedex.velbedex;

import android.content.Context;
import android.content.Intent;

import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.ve.BrowseActivity;

/**
 * The phone browse screen: the content grid of BrowseActivity, filtered by category and type.
 */
public class PhoneBrowseScreen extends BrowseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, PhoneBrowseScreen.class);
    }

    /**
     * The screen always opens on the "all" category, which is what FilterType.All asks for.
     */
    public static Intent createIntent(Context context, FilterType filterType) {
        return createIntent(context);
    }

    /**
     * Like PhoneDashboard.createIntent: coming from a main screen, CLEAR_TOP reuses a browse screen
     * already on the stack instead of stacking a new one. The main screens open it on a category
     * picked in their fly-in menu, so it starts on that category.
     */
    public static Intent createIntent(Context context, boolean fromMainActivity) {
        final Intent intent = createIntent(context);
        if (fromMainActivity) {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("CategoryChangeFromIntent", true);
        }
        return intent;
    }
}
