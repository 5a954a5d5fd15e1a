package tv.velbedex.socialstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static tv.velbedex.chat.ChatTesting.texts;
import static tv.velbedex.chat.ChatTesting.until;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tv.velbedex.chat.ChatTesting;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.DI;

/**
 * The social stream tab of the player for a channel with social_stream: the stream polls the
 * replacement server and shows the posts, and the signed-in user posts through the JSON gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialStreamFragmentTest {

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        LocalServer.url();
    }

    @After
    public void logout() {
        ChatTesting.logout();
    }

    /** Bob posts to the channel's social stream, as his own app would. */
    public static void bobPosts(String text) throws Exception {
        String session = LocalServer.login("bob", "bob12345").sessionId;
        HttpURLConnection c = (HttpURLConnection) new URL(LocalServer.url() + "/json.php/Velbedex.sendSocialStreamMessage").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("channelId=1001&sessionId=" + session + "&message=" + URLEncoder.encode(text, "UTF-8"))
                    .getBytes(StandardCharsets.UTF_8));
        }
        c.getInputStream().close();
    }

    /** The fragment for channel 1001 on a new activity, started before its channel info has come. */
    private static SocialStreamFragment show(String uuid) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        ContentDescriptor content = new ContentDescriptor(ContentType.LIVE, 1001);
        DI.getComponent().propertyStore().createPropertiesIfNeeded(content, uuid);
        SocialStreamFragment fragment = SocialStreamFragment.newInstance(uuid, content, false);
        activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();
        return fragment;
    }

    /** Alice's fragment once its channel is known, her session then run out on the server. */
    private static SocialStreamFragment showWithExpiredSession() throws Exception {
        RemoteUser alice = ChatTesting.login("alice", "alice123");
        String uuid = UUID.randomUUID().toString();
        SocialStreamFragment fragment = show(uuid);
        until(() -> DI.getComponent().propertyStore().channelInfo(uuid).get() != null);
        LocalServer.expire(alice.sessionId);
        return fragment;
    }

    private static boolean shows(View view, String text) {
        return texts(view).stream().anyMatch(t -> t.contains(text));
    }

    @Test
    public void showsThePostsAndSendsOne() throws Exception {
        ChatTesting.login("alice", "alice123");
        String uuid = UUID.randomUUID().toString();
        // The server keeps the posts of earlier runs; this one is told apart by the session id.
        String post = "great show tonight " + uuid.substring(0, 8);
        bobPosts(post);

        SocialStreamFragment fragment = show(uuid);

        until(() -> shows(fragment.getView(), post));

        fragment.messageInput.setText("thanks, Bob");
        fragment.sendButton.performClick();
        until(() -> fragment.messageInput.getText().length() == 0);
        until(() -> shows(fragment.getView(), "thanks, Bob"));
        // Each poll asks from where the last one ended, so no post is shown twice.
        assertEquals(1, texts(fragment.getView()).stream().filter(t -> t.contains(post)).count());
    }

    @Test
    public void keepsTheTextSentBeforeTheChannelIsKnown() throws Exception {
        ChatTesting.login("alice", "alice123");
        SocialStreamFragment fragment = show(UUID.randomUUID().toString());
        fragment.messageInput.setText("first!");
        fragment.sendButton.performClick();
        assertEquals("first!", fragment.messageInput.getText().toString());
    }

    @Test
    public void keepsTheTextAndSaysSoWhenTheServerRefusesIt() throws Exception {
        SocialStreamFragment fragment = showWithExpiredSession();
        fragment.messageInput.setText("thanks, Bob");
        fragment.sendButton.performClick();
        until(() -> "Error sending message".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("thanks, Bob", fragment.messageInput.getText().toString());
    }

    @Test
    public void aRefusedSendAnsweredAfterLeavingShowsNothing() throws Exception {
        SocialStreamFragment fragment = showWithExpiredSession();
        fragment.messageInput.setText("thanks, Bob");
        fragment.sendButton.performClick();
        fragment.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        ChatTesting.idle(1000);
        assertNull(ShadowToast.getLatestToast());
    }
}
