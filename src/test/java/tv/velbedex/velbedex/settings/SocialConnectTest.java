/*
 * Connects the social accounts from the support-library account settings screen under Robolectric.
 * setUp logs a user in against the local server and opens the account screen directly; connect
 * clicks a connect box, confirms the dialog it shows and returns the sign-in started for a result.
 * Each test then passes that sign-in's answer back through receiveResult and checks the toast, the
 * session's helper state and the checked box. The Facebook answer is built by reflection on the
 * SDK's private LoginClient.Result and placed under the key that the SDK's login reads from the
 * result intent.
 */
package tv.velbedex.velbedex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.velbedex.chat.ChatTesting.idle;
import static tv.velbedex.chat.ChatTesting.until;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;

import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tv.velbedex.twitterapi.TwitterLoginActivity;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

/**
 * Connecting Twitter and Facebook from the account settings: Twitter through its sign-in screen
 * (a stand-in), Facebook through the SDK's login, whose answer (facebook.com is out of reach) the
 * test gives as the login page would.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialConnectTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final BroadcasterSession session = DI.getComponent().session();
    private SettingsActivityCompat screen;
    private SettingsFragment account;

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        // Called for its side effect only; the returned URL is not used.
        LocalServer.url();
    }

    @Before
    public void openAccountLoggedIn() throws Exception {
        FacebookSdk.sdkInitialize(app);
        idle(300);
        session.saveSession(LocalServer.login("bob", "bob12345"), "bob12345");
        // The login state is fetched from DI inside the lambda, so every poll reads it afresh.
        until(() -> DI.getComponent().loginState().isLoggedIn());
        // createIntent with SettingsScreen.Account opens the account screen directly, without
        // going through the list.
        screen = Robolectric.buildActivity(SettingsActivityCompat.class,
                SettingsActivityCompat.createIntent(app, SettingsFragment.SettingsScreen.Account)).setup().get();
        account = (SettingsFragment) screen.getSupportFragmentManager().findFragmentByTag("settings");
    }

    @After
    public void logout() {
        session.logout();
    }

    /** Ticks the connect box and says yes to the question it asks; returns the started sign-in. */
    private ShadowActivity.IntentForResult connect(String key) {
        // The confirmation is a support-library AlertDialog found through ShadowDialog, and its
        // positive button is pressed.
        account.findPreference(key).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's queued work start the sign-in before the started activity is
        // read.
        ShadowLooper.idleMainLooper();
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void twitterIsConnectedThroughItsSignInScreen() {
        ShadowActivity.IntentForResult started = connect("connect_to_twitter");
        // The sign-in is built from the started intent, and whatever result it has set by the end
        // of setup() is passed back to the settings screen.
        Activity signIn = Robolectric.buildActivity(TwitterLoginActivity.class, started.intent).setup().get();
        shadowOf(screen).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());

        assertEquals(app.getString(R.string.tbl_twitter_established_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(((CheckBoxPreference) account.findPreference("connect_to_twitter")).isChecked());
        assertTrue(session.twitterWizard.isSessionInitialized());
    }

    @Test
    public void facebookIsConnectedWithTheTokenOfItsLogin() throws Exception {
        ShadowActivity.IntentForResult started = connect("connect_to_facebook");
        assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());

        // What the login page hands back once the user has signed in and granted publishing.
        AccessToken token = new AccessToken("token-of-bob", FacebookSdk.getApplicationId(), "2",
                Collections.singleton("publish_actions"), null, AccessTokenSource.WEB_VIEW, null, null);
        // The started intent carries the SDK's login request under "request"; createTokenResult is
        // private and static, so it is made accessible and invoked with a null target, the request
        // and the token.
        Parcelable request = started.intent.getParcelableExtra("request");
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        Intent answer = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token));
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, answer);

        assertEquals(app.getString(R.string.tbl_fbconnect_established_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(session.facebookHelper.isConnected());
        // The token's one permission is publish_actions, and publishing is asserted together with
        // the connection itself.
        assertTrue(session.facebookHelper.canPublish());
        assertTrue(((CheckBoxPreference) account.findPreference("connect_to_facebook")).isChecked());
    }
}
