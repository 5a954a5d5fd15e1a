/*
 * Exercises VelbedexRemoteClient's followed lists, follow and unfollow calls, and session refresh
 * against the local server. Most tests log in through LocalServer, store the user in the app's
 * LoginState and only then build the client. The @After step logs out, so each test starts without
 * a stored session. The follow test undoes its own changes, because the server's data lives on for
 * later tests.
 */
package tv.velbedex.ve.remoteservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.velbedex.velbedex.DI;
import tv.velbedex.ve.remoteservice.data.FollowedChannels;
import tv.velbedex.ve.remoteservice.data.FollowedEvents;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.remoteservice.data.RemoteChannel;
import tv.velbedex.ve.remoteservice.data.RemoteEvent;
import tv.velbedex.ve.remoteservice.data.RgwResponse;

@RunWith(RobolectricTestRunner.class)
public class VelbedexRemoteClientTest {

    private final LoginState loginState = DI.getComponent().loginState();
    private VelbedexRemoteClient client;

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        LocalServer.url();
    }

    /**
     * The session's user is put where the app puts it, so the client sends its session.
     */
    private void loggedInAs(String userName, String password) throws Exception {
        loginState.login(LocalServer.login(userName, password));
        // Built only after the login is stored.
        client = new VelbedexRemoteClient();
    }

    @After
    public void logout() {
        if (loginState.isLoggedIn()) {
            loginState.logout();
        }
    }

    private Set<Long> followedChannelIds() throws Exception {
        // The ids go into a set, so the assertions check membership and count regardless of the
        // order the server lists them in.
        FollowedChannels followed = client.listFollowedChannels(1, 80).execute().body();
        Set<Long> ids = new HashSet<>();
        for (RemoteChannel channel : followed.channels) {
            ids.add(channel.channelId);
        }
        return ids;
    }

    private Set<Long> followedEventIds() throws Exception {
        FollowedEvents followed = client.listFollowedEvents(1, 80).execute().body();
        Set<Long> ids = new HashSet<>();
        // Only upcoming events are collected.
        for (RemoteEvent event : followed.upcoming) {
            ids.add(event.eventId);
        }
        return ids;
    }

    @Test
    public void listsTheChannelsAndEventsTheUserFollows() throws Exception {
        loggedInAs("carol", "carol123");

        Set<Long> channels = followedChannelIds();
        // carol follows exactly these two channels in the server's data, so any extra or missing
        // follow fails here.
        assertEquals(2, channels.size());
        assertTrue(channels.contains(1001L) && channels.contains(1003L));
        assertTrue(followedEventIds().contains(7001L));
    }

    @Test
    public void followAndUnfollowChangeTheFollowedLists() throws Exception {
        loggedInAs("dave", "dave1234");

        assertTrue(client.followChannel(1005).execute().body().success);
        assertTrue(client.followEvent(7004).execute().body().success);
        assertTrue(followedChannelIds().contains(1005L));
        assertTrue(followedEventIds().contains(7004L));

        // Unfollowing puts dave's lists back the way they were, so tests that follow see the
        // server data unchanged.
        assertTrue(client.unFollowChannel(1005).execute().body().success);
        assertTrue(client.unFollowEvent(7004).execute().body().success);
        assertFalse(followedChannelIds().contains(1005L));
        assertFalse(followedEventIds().contains(7004L));
    }

    @Test
    public void refreshOfAnExpiredSessionFails() throws Exception {
        // Logs in without storing the user in LoginState; the session id is passed to
        // refreshSession directly.
        String sessionId = LocalServer.login("bob", "bob12345").sessionId;
        client = new VelbedexRemoteClient();
        assertTrue(client.refreshSession(sessionId).execute().body().success);

        // Sets the session's server-side expiry to 0, so the next refresh of the same id meets an
        // expired session.
        LocalServer.expire(sessionId);
        RgwResponse expired = client.refreshSession(sessionId).execute().body();

        assertFalse(expired.success);
        assertEquals("E_SESSION", expired.error.code);
    }
}
