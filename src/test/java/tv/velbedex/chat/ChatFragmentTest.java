/*
 * Two Robolectric tests of the IRC chat. One logs a user in while a peer in the room already holds
 * the display name, opens ChatFragment, and checks through the peer the app's JOIN and nick and
 * the incoming and outgoing messages. The other opens PlayerScreenTabs and checks that its tab
 * count survives being replaced and popped back. Both first create the content's properties under
 * a new uuid and wait until the data they need has loaded.
 */
package tv.velbedex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.velbedex.chat.ChatTesting.texts;
import static tv.velbedex.chat.ChatTesting.until;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.UUID;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import tv.velbedex.chat.ChatTesting.IrcPeer;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.objects.customfragment.PlayerScreenTabs;
import tv.velbedex.objects.data.property.PropertyStore;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

/**
 * The IRC chat tab of the player: the fragment PlayerTabModule adds for a channel with irc_chat,
 * on the replacement chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        LocalServer.url();
    }

    @After
    public void logout() {
        // Logs the test user out after each test, so the next one starts without a session.
        ChatTesting.logout();
    }

    @Test
    public void joinsTheRoomShowsOthersAndSendsUnderAFreeNick() throws Exception {
        ChatTesting.login("alice", "alice123");
        // Another member already holds Alice's display name as nick.
        try (IrcPeer peer = IrcPeer.join("Alice", "#alice-cooks")) {
            String uuid = UUID.randomUUID().toString();
            PropertyStore store = DI.getComponent().propertyStore();
            store.createPropertiesIfNeeded(new ContentDescriptor(ContentType.LIVE, 1001), uuid);
            // The fragment is created only after the chat settings for this uuid have loaded and
            // say the chat is enabled.
            until(() -> store.chatSettings(uuid).get() != null && store.chatSettings(uuid).get().enabled);

            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            FrameLayout container = new FrameLayout(activity);
            container.setId(android.view.View.generateViewId());
            activity.setContentView(container);
            ChatFragment fragment = ChatFragment.newInstance(uuid, false);
            activity.getSupportFragmentManager().beginTransaction().add(container.getId(), fragment).commitNow();

            // The peer waits for the app's JOIN line; a null means none arrived.
            String join = peer.expect(" JOIN :#alice-cooks");
            assertNotNull("the app joins the room", join);
            // The display name is taken, so the app's nick must be that name followed by a dash
            // and digits, with the logged-in user's name as the IRC user.
            assertTrue(join, join.matches(":Alice-\\d+!alice@\\S+ JOIN :#alice-cooks"));
            // The nick sits between the leading colon and the '!' of the prefix; for example
            // ":Name-7!user@host JOIN ..." gives "Name-7".
            String nick = join.substring(1, join.indexOf('!'));

            peer.send("PRIVMSG #alice-cooks :hello from the peer");
            until(() -> texts(fragment.getView()).contains("hello from the peer"));

            // Waits until the input accepts focus before typing into it.
            until(() -> fragment.messageInput.isFocusable());
            EditText input = fragment.messageInput;
            input.setText("hi, peer");
            fragment.sendButton.performClick();
            assertNotNull(peer.expect(":" + nick + "!alice@127.0.0.1 PRIVMSG #alice-cooks :hi, peer"));
            until(() -> texts(fragment.getView()).contains("hi, peer"));
        }
    }

    @Test
    public void theChatTabComesBackWithThePanelsView() throws Exception {
        String uuid = UUID.randomUUID().toString();
        PropertyStore store = DI.getComponent().propertyStore();
        ContentDescriptor content = new ContentDescriptor(ContentType.LIVE, 1001);
        store.createPropertiesIfNeeded(content, uuid);
        // Waits until the components property for this uuid is present.
        until(() -> store.componentsProperty(uuid).get() != null && store.componentsProperty(uuid).get().isPresent());

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(android.view.View.generateViewId());
        activity.setContentView(container);
        FragmentManager fragments = activity.getSupportFragmentManager();
        PlayerScreenTabs panel = PlayerScreenTabs.newInstance(uuid, content);
        fragments.beginTransaction().add(container.getId(), panel).commitNow();
        // Reads the tab layout from the panel's current view on each call, so once the view is
        // rebuilt it counts the new layout's tabs.
        IntSupplier tabCount = () -> ((TabLayout) panel.getView().findViewById(R.id.tablayout)).getTabCount();
        // the chat and the social stream tab of the channel
        until(() -> tabCount.getAsInt() == 2);

        // another screen over the panel, then back: the panel's view is built anew
        fragments.beginTransaction().replace(container.getId(), new Fragment()).addToBackStack(null).commit();
        // The replace was only committed; this line runs it, and the pop then puts the panel back
        // and builds its view again.
        fragments.executePendingTransactions();
        fragments.popBackStackImmediate();
        // Runs work posted to the main looper before counting, so the count is taken after
        // anything the rebuilt view queued.
        ShadowLooper.idleMainLooper();
        assertEquals(2, tabCount.getAsInt());
    }
}
