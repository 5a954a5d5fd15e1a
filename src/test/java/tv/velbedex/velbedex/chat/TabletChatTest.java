/*
 * EventScreen hosts a ChatFragment as the tablet event screen does. The tests give it an IRC
 * channel id and chat settings for room #city-council-live on 127.0.0.1. An IrcPeer joined to the
 * room sends and watches messages. The stored helper reads ChatProvider's message table, so each
 * message is checked both as stored and as shown. The same order holds in every test: build the
 * screen, set the channel id, call chatData, then wait for the JOIN.
 */
package tv.velbedex.velbedex.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.velbedex.chat.ChatTesting.texts;
import static tv.velbedex.chat.ChatTesting.until;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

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
import tv.velbedex.velbedex.fragments.ChatFragment;

/**
 * The tablet chat: the event screen's ChatFragment with IRCClient (the native library's stand-in
 * from stubs/native/chat.c) and ChatProvider, given the chat settings the player hands it.
 */
@RunWith(RobolectricTestRunner.class)
public class TabletChatTest {

    /** Holds the chat fragment as the tablet event screen does. */
    public static class EventScreen extends VelbedexActivity {
        /**
         * Set in onCreate, so it is only valid after the activity is created; the tests use it
         * after setup().
         */
        ChatFragment chat;

        @Override
        protected void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            FrameLayout container = new FrameLayout(this);
            // A generated id lets the fragment transaction find the container, which has no id
            // from any layout.
            container.setId(View.generateViewId());
            setContentView(container);
            chat = new ChatFragment();
            // commitNow adds the fragment at once, so its view exists as soon as setup() returns.
            getSupportFragmentManager().beginTransaction().add(container.getId(), chat).commitNow();
        }

        @Override
        public InstanceState getActivityState() {
            // The screen keeps no instance state of its own, so there is nothing to save or
            // restore.
            return null;
        }

        @Override
        public void setActivityState(InstanceState state) {
        }
    }

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        // Runs once, before any test in the class builds a screen.
        LocalServer.url();
    }

    /** The stored messages of the room, "name: text", oldest first. */
    private static List<String> stored(EventScreen screen) {
        List<String> out = new ArrayList<>();
        // Sorted by created_at ascending, so the list is oldest first; a null cursor gives an
        // empty list.
        try (Cursor c = screen.getContentResolver().query(ChatDataScheme.ChatMessage.CONTENT_URI, null, null, null, "created_at ASC")) {
            while (c != null && c.moveToNext()) {
                out.add(c.getString(c.getColumnIndexOrThrow("username")) + ": " + c.getString(c.getColumnIndexOrThrow("message")));
            }
        }
        return out;
    }

    @Test
    public void storesAndShowsTheRoomAndSends() throws Exception {
        // try-with-resources closes the peer even when an assertion fails.
        try (IrcPeer peer = IrcPeer.join("Peer", "#city-council-live")) {
            EventScreen screen = Robolectric.buildActivity(EventScreen.class).setup().get();
            screen.chat.setIRCChannelId(1006);
            screen.chat.chatData(true, false, false, "127.0.0.1", "#city-council-live", "", "");
            String join = peer.expect(" JOIN :#city-council-live");
            assertNotNull(join);
            // The nick sits between the leading ':' and the first '!', so ":abc!u@h JOIN
            // :#city-council-live" gives "abc".
            String nick = join.substring(1, join.indexOf('!'));

            peer.send("PRIVMSG #city-council-live :the vote starts now");
            // The message must first be stored, then appear as text in the fragment's view.
            until(() -> stored(screen).contains("Peer: the vote starts now"));
            until(() -> texts(screen.chat.getView()).contains("the vote starts now"));

            EditText input = (EditText) screen.chat.getView().findViewById(R.id.send_chat_msg);
            input.setText("thanks");
            // The send action of the input's editor is what sends the message, with no button
            // press.
            input.onEditorAction(EditorInfo.IME_ACTION_SEND);
            String sent = peer.expect("PRIVMSG #city-council-live :thanks");
            assertNotNull(sent);
            // The peer sees the message coming from the fragment's own nick, taken from its JOIN
            // line.
            assertTrue(sent, sent.startsWith(":" + nick + "!"));
            // The client's own message is stored as well, under its nick.
            until(() -> stored(screen).contains(nick + ": thanks"));
        }
    }

    @Test
    public void keepsEveryLetterOfAMessageMixingDirections() throws Exception {
        try (IrcPeer peer = IrcPeer.join("Peer", "#city-council-live")) {
            EventScreen screen = Robolectric.buildActivity(EventScreen.class).setup().get();
            screen.chat.setIRCChannelId(1006);
            screen.chat.chatData(true, false, false, "127.0.0.1", "#city-council-live", "", "");
            assertNotNull(peer.expect(" JOIN :#city-council-live"));
            // Each run of one direction goes on its own line, whole.
            peer.send("PRIVMSG #city-council-live :vote \u05e9\u05dc\u05d5\u05dd now");
            // The stored text breaks the message at each change of direction with a newline,
            // keeping each run whole: "vote " and " now" keep their spaces around the other run.
            until(() -> stored(screen).contains("Peer: vote \n\u05e9\u05dc\u05d5\u05dd\n now"));
        }
    }
}
