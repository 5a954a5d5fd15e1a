/*
 * Drives the phone login screen and BroadcasterSession against the local server. The login helper
 * builds a fresh screen for each attempt, types the name and password, and taps login. The tests
 * then wait until the toast, the finishing screen, or the login state shows the outcome. The last
 * test builds a second BroadcasterSession over the stored login, as app start would. It moves the
 * main looper's clock forward so that the timed benefits poll and session check run, and checks
 * that the app follows changes made on the server.
 */
package tv.velbedex.loginmodule.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.velbedex.chat.ChatTesting.idle;
import static tv.velbedex.chat.ChatTesting.until;

import android.app.Application;
import android.widget.EditText;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import tv.velbedex.loginmodule.LoginSettings;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

/**
 * The phone login screen against the replacement server: a wrong password shows the code's
 * message, the right one saves the session and logs the user in; afterwards the session refresh
 * and the benefits poll keep a stored session in step with the server.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LoginState loginState = DI.getComponent().loginState();
    private final BroadcasterSession session = DI.getComponent().session();

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        LocalServer.url();
    }

    @After
    public void logout() {
        session.logout();
    }

    /**
     * Each call builds a new screen, so a second attempt does not see text or state left from the
     * first.
     */
    private PhoneLogin login(String userName, String password) throws Exception {
        PhoneLogin screen = Robolectric.buildActivity(PhoneLogin.class, PhoneLogin.createIntent(app)).setup().get();
        ((EditText) screen.findViewById(R.id.LoginText)).setText(userName);
        ((EditText) screen.findViewById(R.id.PasswordText)).setText(password);
        screen.findViewById(R.id.LoginButton).performClick();
        return screen;
    }

    @Test
    public void wrongPasswordShowsTheErrorAndTheRightOneSavesTheSession() throws Exception {
        PhoneLogin screen = login("alice", "not-her-password");
        until(() -> app.getString(R.string.invalid_login_credentials).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(loginState.isLoggedIn());
        // A rejected login empties the password field, so the user has to type it again.
        assertEquals("", ((EditText) screen.findViewById(R.id.PasswordText)).getText().toString());

        screen = login("alice", "alice123");
        // The copy is effectively final, so the lambda below can use it; screen itself is assigned
        // twice.
        PhoneLogin loggedIn = screen;
        until(loggedIn::isFinishing);

        assertEquals("Alice", loginState.getUser().displayName);
        assertEquals(app.getString(R.string.msg_login_done), ShadowToast.getTextOfLatestToast());
        // A new LoginSettings reads the stored values back, which shows the session was saved and
        // not only held in memory.
        LoginSettings saved = new LoginSettings(app);
        assertEquals("alice", saved.getUsername());
        assertEquals(loginState.getUser().sessionId, saved.getSessionId());
        assertEquals(loginState.getUser().sessionId, session.getSessionId());
    }

    @Test
    public void startWithoutAStoredSessionLeavesAnEarlyLoginAlone() throws Exception {
        // A session started with nothing stored runs init before the login happens.
        new BroadcasterSession(app, new LoginSettings(app), DI.getComponent().propertyStore()).init();
        session.saveSession(LocalServer.login("alice", "alice123"), "alice123");
        until(loginState::isLoggedIn);
        idle(300);
        // After 300 ms, the stored user name must still be there; the earlier init must not have
        // cleared the login made after it.
        assertEquals("alice", new LoginSettings(app).getUsername());
    }

    @Test
    public void storedSessionIsConfirmedAtStartAndKeptInStepWithTheServer() throws Exception {
        PhoneLogin screen = login("alice", "alice123");
        until(screen::isFinishing);

        // The session as the app's start builds it, over the stored login.
        BroadcasterSession started = new BroadcasterSession(app, new LoginSettings(app), DI.getComponent().propertyStore());
        started.init();
        // init confirms the stored session with the server; the wait ends when the new session
        // holds the same id as the logged-in user.
        until(() -> loginState.getUser().sessionId.equals(started.getSessionId()));
        assertFalse(started.getPremiumMembershipStatus().isAdFreeView());

        ServerState.user("alice").benefits.add("adfreeview");
        try {
            // Twenty minutes of main looper time lets the timed benefits poll run and read the new
            // benefit.
            ShadowLooper.idleMainLooper(20, TimeUnit.MINUTES);
            until(() -> started.getPremiumMembershipStatus().isAdFreeView());
        } finally {
            ServerState.user("alice").benefits.remove("adfreeview");
        }

        // Once the session has expired on the server, the next timed check, after 15 minutes of
        // looper time, must log the user out.
        LocalServer.expire(loginState.getUser().sessionId);
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        until(() -> !loginState.isLoggedIn());
        assertNull(started.getSessionId());
        // Logging out also clears the stored user name, so the next start has no login to restore.
        assertTrue(new LoginSettings(app).getUsername().isEmpty());
    }
}
