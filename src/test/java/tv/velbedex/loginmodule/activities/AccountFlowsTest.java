/*
 * Drives the account screens, built with Robolectric, against the local server by typing into
 * views, clicking, and waiting with until and idle for the asynchronous server answers. When a
 * screen starts another one for a result, startedFrom checks which screen was started and builds
 * it from the same intent. returnResult then hands the finished screen's result back to its
 * caller. Tests that change server records through ServerState undo the change in a finally block,
 * so later tests find the original users and channels. The logout after each test clears the
 * shared BroadcasterSession that loggedInAs fills.
 */
package tv.velbedex.loginmodule.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.velbedex.chat.ChatTesting.idle;
import static tv.velbedex.chat.ChatTesting.until;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.server.Captcha;
import stubs.server.Store;

import tv.velbedex.activity.FragmentHolderHack;

import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

/**
 * The account screens against the replacement server: forgot password with its captcha and the
 * verification code, registration, terms of service acceptance, creating a channel and choosing
 * the broadcast room.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowsTest {

    /**
     * These are read once per test instance; loginState and session come from the same DI
     * component the screens are built with.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final LoginState loginState = DI.getComponent().loginState();
    private final BroadcasterSession session = DI.getComponent().session();

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        // Called once before any test in the class, so every screen's requests reach the local
        // server.
        LocalServer.url();
    }

    @Before
    public void setUp() throws Exception {
        // Lets queued work from app start or from the previous test run for a short while before
        // the next screens are built.
        idle(300);
    }

    @After
    public void logout() {
        session.logout();
    }

    private void loggedInAs(String userName, String password) throws Exception {
        // The session is filled from a direct server login, skipping the login screen; the test
        // continues only after loginState reports a logged-in user.
        session.saveSession(LocalServer.login(userName, password), password);
        until(loginState::isLoggedIn);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Starts the screen the given one started for a result, and hands that result back. */
    private static <T extends Activity> T startedFrom(Activity from, Class<T> type) throws InterruptedException {
        // The start waits for the screen's feature check.
        until(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
        // This call takes the entry peeked above off the queue, so the next startedFrom on the
        // same screen sees the next screen started.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // setup takes the new screen through create, start and resume with the intent the caller
        // built, as a real start would.
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /**
     * Robolectric matches from's intent to the request the caller made, finds its request code,
     * and passes the finished screen's result code and data to the caller's onActivityResult.
     */
    private static void returnResult(Activity from, Activity to, int requestCode) {
        ShadowActivity result = shadowOf(from);
        shadowOf(to).receiveResult(from.getIntent(), result.getResultCode(), result.getResultIntent());
    }

    @Test
    public void forgottenPasswordIsResetWithTheCaptchaAndTheMailedCode() throws Exception {
        PhoneLogin login = Robolectric.buildActivity(PhoneLogin.class, PhoneLogin.createIntent(app)).setup().get();
        // The user name is typed before Forgot is tapped so that, after the round trip, the test
        // can check the login form still holds it.
        type(login, R.id.LoginText, "alice");
        login.findViewById(R.id.ForgotButton).performClick();

        PhoneForgotPassword forgot = startedFrom(login, PhoneForgotPassword.class);
        // The captcha image becomes visible only once a captcha has been fetched, so captchaId is
        // set from here on.
        until(() -> forgot.captchaImage.getVisibility() == View.VISIBLE);
        String firstCaptcha = forgot.captchaId;
        type(forgot, R.id.captcha, "WRONG");
        forgot.findViewById(R.id.forgot_password_button).performClick();
        until(() -> app.getString(R.string.tbl_forgot_password_change_captcha_code_is_not_valid).equals(ShadowToast.getTextOfLatestToast()));
        // A rejected answer has to bring a fresh captcha; if the id stayed the same, the old
        // challenge would still be shown.
        assertTrue(!firstCaptcha.equals(forgot.captchaId));

        // Captcha.text gives the expected answer for this id; typing it in lower case shows the
        // check accepts either case.
        type(forgot, R.id.captcha, Captcha.text(forgot.captchaId).toLowerCase());
        forgot.findViewById(R.id.forgot_password_button).performClick();
        until(forgot::isFinishing);
        returnResult(forgot, login, 2);
        assertEquals("alice", ((EditText) login.findViewById(R.id.LoginText)).getText().toString());

        // The second tap on Forgot opens the verification screen, where the mailed code is
        // entered.
        login.findViewById(R.id.ForgotButton).performClick();
        PhoneVerification verification = startedFrom(login, PhoneVerification.class);
        type(verification, R.id.ver_LoginNameText, "alice@example.org");
        // The code is read from the server's verificationCodes, keyed by the user's id, just as it
        // would be mailed.
        type(verification, R.id.ver_CodeText, ServerState.with(s -> s.verificationCodes.get(s.userByName("alice").id)));
        type(verification, R.id.ver_PwdText, "Newpass1");
        type(verification, R.id.ver_PwdAgainText, "Newpass1");
        try {
            verification.findViewById(R.id.change_password_button).performClick();
            until(verification::isFinishing);
            returnResult(verification, login, 3);

            // No password is typed here, so the login succeeds only with what the verification
            // result left in the login form.
            login.findViewById(R.id.LoginButton).performClick();
            until(login::isFinishing);
            assertEquals("alice", loginState.getUser().userName);
        } finally {
            // Puts the original password back directly in the store, so later tests can still log
            // in as alice.
            ServerState.user("alice").password = "alice123";
        }
    }

    @Test
    public void registeredUserCanLogIn() throws Exception {
        PhoneRegisterUser register = Robolectric.buildActivity(PhoneRegisterUser.class).setup().get();
        type(register, R.id.register_email, "erin@example.org");
        type(register, R.id.register_password, "Erin1234");
        type(register, R.id.register_verifypassword, "Erin1234");
        register.findViewById(R.id.button_reg_register).performClick();

        until(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        assertEquals(app.getString(R.string.msg_new_user_registered), ShadowToast.getTextOfLatestToast());
        // The server answers the email login with user name erin, the part before the @, which
        // shows the account was created.
        assertEquals("erin", LocalServer.login("erin@example.org", "Erin1234").userName);
    }

    @Test
    public void registrationGoingOnWhileTheScreenTurnsEndsOnTheTurnedScreen() throws Exception {
        ActivityController<PhoneRegisterUser> controller = Robolectric.buildActivity(PhoneRegisterUser.class).setup();
        PhoneRegisterUser register = controller.get();
        type(register, R.id.register_email, "fay@example.org");
        type(register, R.id.register_password, "Fay12345");
        type(register, R.id.register_verifypassword, "Fay12345");
        register.findViewById(R.id.button_reg_register).performClick();
        // recreate destroys the screen and builds a new one while the registration request is
        // still outstanding.
        controller.recreate();

        PhoneRegisterUser turned = controller.get();
        until(turned::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(turned).getResultCode());
        // The result must reach the recreated instance, and it carries the typed email as the user
        // name extra.
        assertEquals("fay@example.org", shadowOf(turned).getResultIntent().getStringExtra(RegisterUser.EXTRA_USERNAME));
    }

    @Test
    public void termsOfServiceAreAcceptedOnTheServer() throws Exception {
        // A direct login supplies the session id the terms screen sends with its acceptance.
        RemoteUser dave = LocalServer.login("dave", "dave1234");
        TermsOfService tos = Robolectric.buildActivity(TermsOfService.class,
                TermsOfService.createIntent(app, "dave", dave.sessionId)).setup().get();
        try {
            tos.findViewById(R.id.tos_accept).performClick();
            until(tos::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(tos).getResultCode());
            // tosAccepted is read from the server's record, so the acceptance was actually sent,
            // not only shown.
            assertTrue(ServerState.user("dave").tosAccepted);
        } finally {
            ServerState.user("dave").tosAccepted = false;
        }
    }

    @Test
    public void termsAcceptedWhileTheScreenIsPausedFinishItOnResume() throws Exception {
        RemoteUser dave = LocalServer.login("dave", "dave1234");
        ActivityController<TermsOfService> controller = Robolectric.buildActivity(TermsOfService.class,
                TermsOfService.createIntent(app, "dave", dave.sessionId)).setup();
        TermsOfService tos = controller.get();
        try {
            tos.findViewById(R.id.tos_accept).performClick();
            // The pause comes right after the tap, and the 500 ms idle lets the answer arrive
            // while the screen is paused; the screen must then finish when it resumes.
            controller.pause();
            idle(500);
            controller.resume();
            until(tos::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(tos).getResultCode());
        } finally {
            ServerState.user("dave").tosAccepted = false;
        }
    }

    @Test
    public void userWithoutAChannelCreatesOneFromTheRoomSelector() throws Exception {
        loggedInAs("dave", "dave1234");
        PhoneRoomSelector selector = Robolectric.buildActivity(PhoneRoomSelector.class, PhoneRoomSelector.createIntent(app)).setup().get();

        // Opening the selector as a user with no channel makes it start the create screen for a
        // result on its own.
        PhoneCreateShow create = startedFrom(selector, PhoneCreateShow.class);
        type(create, R.id.createShowText, "Dave Live");
        try {
            create.findViewById(R.id.createShowButton).performClick();
            until(create::isFinishing);
            // RESULT_FIRST_USER is the code the create screen returns after creating a channel.
            assertEquals(Activity.RESULT_FIRST_USER, shadowOf(create).getResultCode());
            // A fresh login reads the user's channel list back from the server.
            assertEquals("Dave Live", LocalServer.login("dave", "dave1234").channels.get(0).title);
        } finally {
            ServerState.with(s -> s.channels.removeIf(ch -> ch.title.equals("Dave Live")));
        }
    }

    @Test
    public void aSecondTapWhileTheShowIsBeingCreatedShowsNoError() throws Exception {
        loggedInAs("dave", "dave1234");
        PhoneCreateShow create = Robolectric.buildActivity(PhoneCreateShow.class, PhoneCreateShow.createIntent(app)).setup().get();
        type(create, R.id.createShowText, "Dave Twice");
        try {
            create.findViewById(R.id.createShowButton).performClick();
            // The second tap arrives before the first request has been answered.
            create.findViewById(R.id.createShowButton).performClick();
            until(create::isFinishing);
            // The extra idle gives any late error toast time to appear before the latest toast is
            // checked.
            idle(500);
            assertEquals(app.getString(R.string.createshow_wait), ShadowToast.getTextOfLatestToast());
        } finally {
            ServerState.with(s -> s.channels.removeIf(ch -> ch.title.equals("Dave Twice")));
        }
    }

    @Test
    public void aShowCancelledWhileBeingCreatedLetsTheNextNameBeCreated() throws Exception {
        loggedInAs("dave", "dave1234");
        CreateShowFragment create = new CreateShowFragment();
        // The dialog is registered before the holder is built, because the holder shows it during
        // setup.
        FragmentHolderHack.setFragmentDialogToShow(create);
        FragmentHolderHack holder = Robolectric.buildActivity(FragmentHolderHack.class,
                FragmentHolderHack.createIntent(app, FragmentHolderHack.CallerFragmentName.CreateShowFragment)).setup().get();
        Button createButton = ((AlertDialog) create.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        Store store = ServerState.store();
        try {
            create.showNameInput.setText("Dave First");
            // The server answers only after the user has backed out of the progress dialog.
            synchronized (store) {
                createButton.performClick();
                // Runs the work the click posted, which adds the progress dialog that is looked up
                // next.
                ShadowLooper.idleMainLooper();
                ((DialogFragment) holder.getSupportFragmentManager().findFragmentByTag("CreateShowInProgressFragment"))
                        .getDialog().onBackPressed();
                ShadowLooper.idleMainLooper();
            }
            // Releasing the monitor lets the held request finish, so the first channel is still
            // created after the cancel.
            until(() -> hasChannel(store, "Dave First"));
            // Gives the answer to the cancelled request time to be handled before the second
            // attempt starts.
            idle(300);

            create.showNameInput.setText("Dave Second");
            createButton.performClick();
            // The second name is created only if the cancelled attempt did not leave the screen
            // stuck in its in-progress state.
            until(() -> hasChannel(store, "Dave Second"));
        } finally {
            ServerState.with(s -> s.channels.removeIf(ch -> ch.title.equals("Dave First") || ch.title.equals("Dave Second")));
        }
    }

    /**
     * The read takes the store's monitor because server threads change channels while handling
     * requests.
     */
    private static boolean hasChannel(Store store, String title) {
        synchronized (store) {
            return store.channels.stream().anyMatch(ch -> ch.title.equals(title));
        }
    }

    @Test
    public void roomSelectorListsTheChannelsAndKeepsTheChosenOne() throws Exception {
        loggedInAs("alice", "alice123");
        PhoneRoomSelector selector = Robolectric.buildActivity(PhoneRoomSelector.class, PhoneRoomSelector.createIntent(app)).setup().get();

        ListView list = selector.getListView();
        // Two rows, one for each of alice's channels.
        assertEquals(2, list.getAdapter().getCount());
        // Clicking position 1 picks the second row, which the assertion below expects to be Alice
        // Travels.
        list.performItemClick(null, 1, 1);

        // The choice is kept in the shared session, not only on the screen.
        assertEquals("Alice Travels", session.getChannel().get().title);
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
    }
}
