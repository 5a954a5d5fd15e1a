/*
 * Runs the phone player's inline chat in a Robolectric activity against a plain IRC client in the
 * same room. The layout screen supplies the Chat list and its ChatWithSender wrapper. The test
 * calls initChat, startChat and chatData in that order, then waits for the peer to see the chat's
 * JOIN. Next the peer posts a line, and the test waits for it to show in the list. Finally it
 * sends from the input field and checks both the peer and the list. LocalServer.url() runs once
 * before the class, and the chat is stopped after each test.
 */
package tv.velbedex.chat;

import static org.junit.Assert.assertNotNull;
import static tv.velbedex.chat.ChatTesting.texts;
import static tv.velbedex.chat.ChatTesting.until;

import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.velbedex.android.InstanceState;
import tv.velbedex.android.VelbedexActivity;
import tv.velbedex.chat.ChatTesting.IrcPeer;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.velbedex.R;

/**
 * The inline chat of the older phone player: the player layout's Chat list inside ChatWithSender,
 * started as PhonePlayerScreen starts it and given the chat settings the player's getStream
 * answer carries (IRC server and room), against the replacement chat server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /** A screen with the phone player's layout, as PhonePlayerScreen sets it. */
    public static class PlayerLayoutScreen extends VelbedexActivity {
        @Override
        protected void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // The player layout provides the chat_list, chat_with_sender and chat_text views the
            // test looks up; without it those lookups would return null.
            setContentView(R.layout.player);
        }

        @Override
        public InstanceState getActivityState() {
            // No state is kept for this screen, so there is nothing to hand back.
            return null;
        }

        @Override
        public void setActivityState(InstanceState state) {
        }
    }

    private Chat chat;

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        // The return value is ignored; the call is made once, before any test, so LocalServer's
        // setup comes before the chat connects.
        LocalServer.url();
    }

    @After
    public void stopChat() {
        // Chat is still null when the test failed before the view was found, so the guard keeps
        // teardown from throwing.
        if (chat != null) chat.stopChat();
    }

    @Test
    public void showsTheRoomAndSendsFromTheInputField() throws Exception {
        try (IrcPeer peer = IrcPeer.join("Peer", "#alice-cooks")) {
            PlayerLayoutScreen screen = Robolectric.buildActivity(PlayerLayoutScreen.class).setup().get();
            chat = (Chat) screen.findViewById(R.id.chat_list);
            ChatWithSender withSender = (ChatWithSender) screen.findViewById(R.id.chat_with_sender);
            // The wrapper is shown explicitly; the input field's own visibility is still awaited
            // below before typing.
            withSender.setVisibility(View.VISIBLE);

            chat.initChat(1001L);
            chat.startChat();
            chat.chatData(true, false, true, "127.0.0.1", "#alice-cooks", "", "");
            assertNotNull(peer.expect(" JOIN :#alice-cooks"));

            peer.send("PRIVMSG #alice-cooks :is anyone watching?");
            // until keeps running the main looper so the chat's callbacks can reach the list, and
            // texts lays the list out at 1080x1920 before reading its visible TextViews.
            until(() -> texts(chat).stream().anyMatch(t -> t.contains("is anyone watching?")));

            EditText input = (EditText) screen.findViewById(R.id.chat_text);
            until(() -> input.getVisibility() == View.VISIBLE);
            input.setText("I am");
            // The send key's editor action is used as a keyboard would trigger it; the message
            // must both reach the peer as a PRIVMSG and appear locally in the list.
            input.onEditorAction(EditorInfo.IME_ACTION_SEND);
            assertNotNull(peer.expect("PRIVMSG #alice-cooks :I am"));
            until(() -> texts(chat).stream().anyMatch(t -> t.contains("I am")));
        }
    }
}
