/*
 * Starts a SocialStreamPollThread for channel 1001 while the shadow ConnectivityManager reports no
 * network. It waits for the thread to sleep, then reports an active, connected Wi-Fi network. It
 * expects a post made by bob beforehand to reach the listener's onChatMessages. Only that callback
 * records anything; the other listener methods do nothing.
 */
package tv.velbedex.velbedex.chat;

import static org.robolectric.Shadows.shadowOf;
import static tv.velbedex.chat.ChatTesting.until;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import tv.velbedex.socialstream.SocialStreamFragmentTest;
import tv.velbedex.ve.remoteservice.LocalServer;

/**
 * The phone chat's social stream poll, against the replacement server's social stream.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialStreamPollThreadTest {

    @Test
    public void aPollStartedWithoutNetworkShowsTheRecentPostsOnceTheNetworkIsBack() throws Exception {
        LocalServer.url();
        // An 8-character random suffix makes the post unique, so a post from an earlier run cannot
        // satisfy the final check.
        String post = "back online " + UUID.randomUUID().toString().substring(0, 8);
        SocialStreamFragmentTest.bobPosts(post);
        Context app = RuntimeEnvironment.getApplication();
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both the network list and the active network are cleared, so the first fetch finds no
        // connection at all.
        connectivity.clearAllNetworks();
        connectivity.setActiveNetworkInfo(null);

        // The poll thread adds to this list while the test thread streams over it, so a
        // copy-on-write list is used.
        List<String> shown = new CopyOnWriteArrayList<>();
        SocialStreamPollThread poll = new SocialStreamPollThread(app, new OnChatMessageListener() {
            public void onChatMessages(List<ChatMessageListItemData> messages) {
                for (ChatMessageListItemData m : messages) shown.add(m.message);
            }
            public void onChatMessage(ChatMessageListItemData message) {}
            public void onChatMessageToDelete(String messageId) {}
            public void onChatMessagesToDelete(HashMap<String, Long> messages) {}
            public void onChatIgnoredUsers(HashMap<String, Long> users) {}
            public void onChatIgnoredUser(String user) {}
            public void onIRCConnectionError() {}
        }, 1001, 0);
        poll.start();
        // no network for the first fetch: the poll waits for its next turn
        until(() -> poll.getState() == Thread.State.TIMED_WAITING);

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED);
        // The network is set both by type and as the active one, so a check of either kind sees
        // Wi-Fi connected.
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity.setActiveNetworkInfo(wifi);
        until(() -> shown.stream().anyMatch(m -> m.contains(post)));
        // stopRun ends the poll loop so the thread does not keep fetching after the test.
        poll.stopRun();
    }
}
