package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starting the app from its launcher entry: the first screen for the device, and where the phone
 * dashboard's buttons lead.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static Intent start() {
        Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Intent first = next(launcher);
        System.out.println("first screen: " + first);
        return first;
    }

    @Test
    public void phoneStartsTheDashboardWhoseButtonsLeadToTheirScreens() {
        Intent first = start();
        assertEquals(PhoneDashboard.class.getName(), first.getComponent().getClassName());

        PhoneDashboard dashboard = Robolectric.buildActivity(PhoneDashboard.class, first).setup().get();
        dashboard.findViewById(R.id.DashboardButtonBrowse).performClick();
        assertEquals(PhoneBrowseScreen.class.getName(), next(dashboard).getComponent().getClassName());
        dashboard.findViewById(R.id.DashboardButtonFavorites).performClick();
        assertEquals(PhoneFavouritesScreen.class.getName(), next(dashboard).getComponent().getClassName());
        dashboard.findViewById(R.id.DashboardButtonBroadcast).performClick();
        System.out.println("broadcast: " + next(dashboard));
        dashboard.findViewById(R.id.DashboardButtonSearch).performClick();
        System.out.println("search: " + next(dashboard));
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletStartsTheBrowseScreen() {
        assertEquals(TabletBrowseScreen.class.getName(), start().getComponent().getClassName());
    }
}
