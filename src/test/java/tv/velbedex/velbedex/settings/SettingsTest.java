/*
 * Drives the settings activities under Robolectric against the local server. Each test builds a
 * screen, clicks preferences or dialog buttons, builds the next screen from the intent the click
 * started, and then checks the login state, the preference titles or the started intents. A test
 * logs in either through the login dialog or straight through the BroadcasterSession from the DI
 * component, and reads the result from the LoginState of the same component. setUp clears the
 * login dialog's static controller and initializes the Facebook SDK before any screen is built,
 * and every test ends with session.logout.
 */
package tv.velbedex.velbedex.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.velbedex.chat.ChatTesting.until;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.widget.EditText;

import com.facebook.FacebookSdk;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.loginmodule.activities.PhoneForgotPassword;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.loginmodule.activities.PhoneVerification;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.Launcher;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.VelbedexApp;
import tv.velbedex.velbedex.fragments.LoginFragment;
import velbedex.bc.camera.CameraType;

/**
 * The settings screens: the compat list with its account screen, where the login dialog logs the
 * user in, and its about screen; the phone account screen, whose logout leads back to the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Fetched when each test instance is created; tests log in through session and read the
     * outcome from loginState.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final LoginState loginState = DI.getComponent().loginState();
    private final BroadcasterSession session = DI.getComponent().session();

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        // Called once before any test for its side effect only; the returned URL is dropped.
        LocalServer.url();
    }

    @Before
    public void setUp() throws Exception {
        // The Facebook SDK is set up by the first screen that reports its start (AppEventsLogger);
        // the compat settings screens do not, so it is done here as that screen would have.
        FacebookSdk.sdkInitialize(app);
        // The login dialog keeps its controller, built over the app's session, for the process;
        // each test here runs in a new app.
        Field controller = LoginFragment.class.getDeclaredField("loginController");
        controller.setAccessible(true);
        // Passing null as the target works only because the field is static; for an instance
        // field, Field.set would throw NullPointerException.
        controller.set(null, null);
    }

    @After
    public void logout() {
        // Runs even when a test fails, so a session saved by one test is logged out before the
        // next test starts.
        session.logout();
    }

    private static Intent next(Activity activity) {
        // Robolectric removes the intent from the activity's queue when it returns it, so each
        // started activity can be read only once; the result is null if nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Opens the compat settings list and, from it, the screen behind the given entry. */
    private static SettingsFragment openFromList(String key) {
        // setup() takes the activity through create, start and resume, so the fragment tagged
        // "settings" is attached before the entry is looked up and clicked.
        SettingsActivityCompat list = Robolectric.buildActivity(SettingsActivityCompat.class).setup().get();
        ((SettingsFragment) list.getSupportFragmentManager().findFragmentByTag("settings")).findPreference(key).performClick();
        // The second screen is another SettingsActivityCompat, built from the intent that the
        // list's click started, so it opens whichever screen that intent asks for.
        SettingsActivityCompat screen = Robolectric.buildActivity(SettingsActivityCompat.class, next(list)).setup().get();
        return (SettingsFragment) screen.getSupportFragmentManager().findFragmentByTag("settings");
    }

    @Test
    public void accountScreenLogsInThroughTheLoginDialogAndShowsTheUser() throws Exception {
        SettingsFragment account = openFromList("preference_account");
        account.findPreference("login").performClick();

        // Clicking the login preference shows the login dialog as a fragment under this tag; the
        // test fills its two fields and presses the positive button.
        DialogFragment login = (DialogFragment) account.getFragmentManager().findFragmentByTag("Login fragment");
        ((EditText) login.getDialog().findViewById(R.id.edittext_logindlg_username)).setText("alice");
        ((EditText) login.getDialog().findViewById(R.id.edittext_logindlg_password)).setText("alice123");
        ((android.support.v7.app.AlertDialog) login.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits, through ChatTesting.until, for the dialog to be gone before checking the outcome,
        // so the assertions see the state after the login.
        until(() -> !login.isAdded());
        assertEquals("alice", loginState.getUser().userName);
        Preference logout = account.findPreference("logout");
        // The logout title carries the name that was entered, so it reads "Log out (" followed by
        // that name and ")".
        assertEquals("Log out (alice)", logout.getTitle().toString());
        assertTrue(account.findPreference("connect_to_twitter").isEnabled());
    }

    @Test
    public void aboutScreenShowsTheVersionAndLinksTheLegalInformation() {
        SettingsFragment about = openFromList("preference_about");

        // Checked with contains, not equals, so any other text around the version in the summary
        // does not fail the test.
        assertTrue(about.findPreference("version").getSummary().toString().contains("3.2.2"));
        Intent legal = about.findPreference("legal_information").getIntent();
        // Only the data URIs are compared, because Intent does not override equals and two
        // equal-looking intents would not compare equal.
        assertEquals(VelbedexApp.getLegalInformationIntent().getData(), legal.getData());
    }

    @Test
    public void logoutOnThePhoneAccountScreenLeadsBackToTheLauncher() throws Exception {
        // Logs in through the session with the server's login answer instead of the dialog, and
        // passes the password again next to it.
        session.saveSession(LocalServer.login("alice", "alice123"), "alice123");
        // Waits until loginState reports a login, so the screens built below find a user present.
        until(loginState::isLoggedIn);

        // The phone list is a platform PreferenceActivity that uses android.preference, not the
        // support library; the test calls each preference's click listener directly.
        SettingsActivity list = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        android.preference.Preference entry = list.findPreference("preference_account");
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        SettingsAccount account = Robolectric.buildActivity(SettingsAccount.class, next(list)).setup().get();

        android.preference.Preference logout = account.findPreference("logout");
        assertEquals("Log out (alice)", logout.getTitle().toString());
        // The listener shows a platform AlertDialog that asks for confirmation, and the test
        // presses its positive button.
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click queued on the main thread before the login state is
        // checked.
        ShadowLooper.idleMainLooper();

        assertFalse(loginState.isLoggedIn());
        // Back after the logout starts the Launcher, which is read from the next started intent.
        account.onBackPressed();
        assertEquals(Launcher.class.getName(), next(account).getComponent().getClassName());
    }

    @Test
    public void logoutDialogClosedWithBackStaysClosedOnTheNextAccountScreen() throws Exception {
        session.saveSession(LocalServer.login("alice", "alice123"), "alice123");
        until(loginState::isLoggedIn);
        SettingsAccount account = Robolectric.buildActivity(SettingsAccount.class).setup().get();
        android.preference.Preference logout = account.findPreference("logout");
        logout.getOnPreferenceClickListener().onPreferenceClick(logout);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // cancel acts like the back key: the dialog closes without any of its buttons being
        // pressed.
        dialog.cancel();
        ShadowLooper.idleMainLooper();

        Robolectric.buildActivity(SettingsAccount.class).setup();
        // If the new account screen had shown the logout question again, the latest dialog would
        // be a new one; equality with the cancelled dialog shows that none was shown.
        assertEquals(dialog, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void passwordSetOnThePhoneVerificationLogsInWithItsAddress() {
        SettingsAccount account = Robolectric.buildActivity(SettingsAccount.class).setup().get();
        android.preference.Preference forgot = account.findPreference("forgot_password");
        forgot.getOnPreferenceClickListener().onPreferenceClick(forgot);
        Intent forgotScreen = next(account);
        assertEquals(PhoneForgotPassword.class.getName(), forgotScreen.getComponent().getClassName());
        // receiveResult delivers this result to the account screen as if the forgot-password
        // screen had finished with RESULT_OK and a user name; the screen answers by starting the
        // verification.
        shadowOf(account).receiveResult(forgotScreen, Activity.RESULT_OK,
                new Intent().putExtra(PhoneForgotPassword.EXTRA_USERNAME, "alice"));
        Intent verification = next(account);
        assertEquals(PhoneVerification.class.getName(), verification.getComponent().getClassName());

        // As the verification screen answers once the server has taken the new password.
        shadowOf(account).receiveResult(verification, Activity.RESULT_OK, new Intent()
                .putExtra(PhoneVerification.EXTRA_EMAIL, "alice@example.org").putExtra(PhoneVerification.EXTRA_PASSWORD, "Alice2024"));
        Intent login = next(account);
        assertEquals(PhoneLogin.class.getName(), login.getComponent().getClassName());
        // The login is started with the address from the verification as auth_username, not the
        // user name, together with the new password.
        assertEquals("alice@example.org", login.getStringExtra("auth_username"));
        assertEquals("Alice2024", login.getStringExtra("auth_password"));
    }

    @Test
    public void phoneSettingsListOpensTheBroadcastDefaultsAndTheAbout() throws Exception {
        // A device with a camera, as the start found it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // initialize is called only after the camera feature is set, so it finds a camera.
        HWDep.initialize(app);
        // The test JVM's session was built before the camera was there.
        session.setDefaultCamera(CameraType.DEFAULT);
        session.saveSession(LocalServer.login("alice", "alice123"), "alice123");
        until(loginState::isLoggedIn);
        SettingsActivity list = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        android.preference.Preference entry = list.findPreference("preference_broadcast");
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        SettingsBroadcast broadcast = Robolectric.buildActivity(SettingsBroadcast.class, next(list)).setup().get();
        ListPreference defaultShow = (ListPreference) broadcast.findPreference("velbedex.defaultRoom");
        // The choices are the shows that the local server lists for the logged-in user, and the
        // summary names the first one.
        assertEquals("[Alice Cooks, Alice Travels]", Arrays.toString(defaultShow.getEntries()));
        assertEquals("Alice Cooks", defaultShow.getSummary().toString());
        // findPreference returns null when no preference has the key, so this checks that the
        // broadcast screen has no create_show entry for this user.
        assertNull(broadcast.findPreference("create_show"));

        // The same list is used for a second entry; next(list) returns this click's intent because
        // the first one was already taken off the queue.
        entry = list.findPreference("preference_about");
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        SettingsAbout about = Robolectric.buildActivity(SettingsAbout.class, next(list)).setup().get();
        assertTrue(about.findPreference("version").getSummary().toString().contains("3.2.2"));
    }
}
