/*
 * Opens the tablet settings activity in an xlarge landscape configuration while logged in against
 * the local server, and checks that the account header's fragment shows the user. The
 * AccountFragment is found by scanning the platform fragment manager, and the test polls for its
 * logout preference because it may not exist yet when setup returns.
 */
package tv.velbedex.velbedex.settings;

import static org.junit.Assert.assertEquals;
import static tv.velbedex.chat.ChatTesting.until;

import android.app.Application;

import com.facebook.FacebookSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;

/**
 * The tablet settings open at the header they are asked for; the account header shows the user.
 */
@RunWith(RobolectricTestRunner.class)
public class TabletSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LoginState loginState = DI.getComponent().loginState();
    private final BroadcasterSession session = DI.getComponent().session();

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        // Called for its side effect only; the returned URL is dropped.
        LocalServer.url();
    }

    @Before
    public void setUp() throws Exception {
        // As in SettingsTest: no screen before this one has set up the Facebook SDK.
        FacebookSdk.sdkInitialize(app);
    }

    @After
    public void logout() {
        session.logout();
    }

    /**
     * The qualifiers make Robolectric resolve xlarge-land resources, so the activity is built with
     * the tablet configuration.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void accountHeaderShowsTheUser() throws Exception {
        session.saveSession(LocalServer.login("bob", "bob12345"), "bob12345");
        until(loginState::isLoggedIn);

        // createIntent with the ACCOUNT header asks the activity to open at the account header.
        TabletSettings tablet = Robolectric.buildActivity(TabletSettings.class,
                Settings.createIntent(app, Settings.SettingsHeaders.ACCOUNT)).setup().get();
        // Idling runs any fragment work still queued on the main thread before the fragments are
        // listed.
        ShadowLooper.idleMainLooper();

        // If more than one AccountFragment is attached, the last one in the list is used.
        AccountFragment account = null;
        for (android.app.Fragment f : tablet.getFragmentManager().getFragments()) {
            if (f instanceof AccountFragment) account = (AccountFragment) f;
        }
        // A final copy is needed because the lambda below can capture only effectively final
        // locals, and account is assigned inside the loop.
        AccountFragment shown = account;
        until(() -> shown.findPreference("logout") != null);
        assertEquals("Log out (bob)", shown.findPreference("logout").getTitle().toString());
    }
}
