/*
 * Runs LoginController.login against the local server and checks the Result it hands to its
 * callback. The login helper stores that Result in an AtomicReference, which it gives to
 * LocalServer.idleUntil before reading. A correct password yields the user with its session and
 * channels; a wrong one yields a failure with the invalid-credentials code.
 */
package tv.velbedex.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.velbedex.utils.Result;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.RemoteUser;

@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        LocalServer.url();
    }

    private Result<LoginController.LoginCallException, RemoteUser> login(String userName, String password) throws Exception {
        // The AtomicReference lets the callback publish its Result so the test thread can read it
        // after waiting.
        final AtomicReference<Result<LoginController.LoginCallException, RemoteUser>> result = new AtomicReference<>();
        new LoginController(new VelbedexRemoteClient()).login(userName, password, new LoginController.LoginCallback() {
            @Override
            public void onLoginCallResult(Result<LoginController.LoginCallException, RemoteUser> r) {
                result.set(r);
            }
        });
        LocalServer.idleUntil(result);
        return result.get();
    }

    @Test
    public void loginGivesTheUserWithItsChannels() throws Exception {
        RemoteUser user = login("alice", "alice123").getSuccess();

        assertEquals("alice", user.userName);
        assertEquals("Alice", user.displayName);
        assertTrue(user.sessionId.length() > 0);
        // The first channel's code, title and social chat prefix are checked, and the count shows
        // that the user owns two channels.
        assertEquals("1001", user.channels.get(0).channelCode);
        assertEquals("Alice Cooks", user.channels.get(0).title);
        assertEquals("[Alice Cooks] ", user.channels.get(0).socialChatSettings.prefix);
        assertEquals(2, user.channels.size());
    }

    @Test
    public void wrongPasswordIsReportedAsInvalidCredentials() throws Exception {
        Result<LoginController.LoginCallException, RemoteUser> result = login("alice", "not-her-password");

        assertTrue(result.isFailure());
        // A wrong password comes back through the callback as a failure Result carrying
        // LoginCallInvalidCredentials.
        assertEquals(LoginController.LoginCallErrorCode.LoginCallInvalidCredentials, result.getError().errorCode);
    }
}
