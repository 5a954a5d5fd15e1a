package tv.velbedex.velbedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.ve.remoteservice.LocalServer;

/**
 * Starting the app from its launcher entry: the first screen for the device, and where the phone
 * dashboard's buttons lead.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The screen a login screen intent opens once the user is logged in. */
    static String afterLogin(Intent login) {
        assertEquals(PhoneLogin.class.getName(), login.getComponent().getClassName());
        return ((Intent) login.getParcelableExtra(PhoneLogin.intentAfterLoginKey)).getComponent().getClassName();
    }

    /**
     * What the screen shows, one line a text, once it shows the expected text (or after five
     * seconds): the lists on the first screens come from the server.
     */
    static String show(Activity screen, String expected) throws InterruptedException {
        View root = screen.getWindow().getDecorView();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 500 && out.indexOf(expected) < 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            out = new StringBuilder(screen.getClass().getSimpleName()).append(":");
            texts(root, out);
        }
        System.out.println(out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    static Intent start() {
        Activity launcher = Robolectric.buildActivity(Launcher.class).setup().get();
        Intent first = next(launcher);
        System.out.println("first screen: " + first);
        return first;
    }

    @Test
    public void phoneStartsTheDashboardWhoseButtonsLeadToTheirScreens() throws Exception {
        LocalServer.url();
        // A phone with a camera, so going live is offered.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        HWDep.initialize(app);
        Intent first = start();
        assertEquals(PhoneDashboard.class.getName(), first.getComponent().getClassName());

        PhoneDashboard dashboard = Robolectric.buildActivity(PhoneDashboard.class, first).setup().get();
        // The banner holds the server's featured events.
        String shown = show(dashboard, "Cake week");
        assertTrue(shown, shown.contains("Cake week"));
        dashboard.findViewById(R.id.DashboardButtonBrowse).performClick();
        assertEquals(PhoneBrowseScreen.class.getName(), next(dashboard).getComponent().getClassName());
        // Favourites and going live are behind the login screen, which then opens them.
        dashboard.findViewById(R.id.DashboardButtonFavorites).performClick();
        assertEquals(PhoneFavouritesScreen.class.getName(), afterLogin(next(dashboard)));
        dashboard.findViewById(R.id.DashboardButtonBroadcast).performClick();
        assertEquals(PhoneVideoScreenStarter.class.getName(), afterLogin(next(dashboard)));
    }

    @Test
    public void theDashboardShowsNoUpButton() throws Exception {
        LocalServer.url();
        HWDep.initialize(RuntimeEnvironment.getApplication());
        PhoneDashboard dashboard = Robolectric.buildActivity(PhoneDashboard.class, start()).setup().get();
        assertEquals(0, dashboard.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletStartsTheBrowseScreen() throws Exception {
        LocalServer.url();
        Intent first = start();
        assertEquals(TabletBrowseScreen.class.getName(), first.getComponent().getClassName());
        // It shows the server's live channels and videos.
        String shown = show(Robolectric.buildActivity(TabletBrowseScreen.class, first).setup().get(), "Alice Cooks");
        assertTrue(shown, shown.contains("Alice Cooks"));
    }
}
