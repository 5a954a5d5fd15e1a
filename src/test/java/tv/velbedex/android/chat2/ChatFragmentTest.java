/*
 * Exercises the chat2 tab against a local server, with a second participant connected as the
 * channel owner over a raw WebSocket. The tab tests build a plain activity, add ChatFragment, then
 * add ChatStateFragment and pass the client and logic it produces into the fragment; UI waits go
 * through ChatTesting.until and idle. The moderator's incoming frames land in a queue that bobGets
 * scans by substring, and leaveRoom resets the room modes that a test may have turned on. Two
 * tests call ChatClient and ServerUrlManager directly, with no UI.
 */
package tv.velbedex.android.chat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.velbedex.chat.ChatTesting.idle;
import static tv.velbedex.chat.ChatTesting.texts;
import static tv.velbedex.chat.ChatTesting.until;

import android.content.DialogInterface;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.velbedex.android.chat2.analytics.ChatLocation;
import tv.velbedex.android.chat2.analytics.LoginType;
import tv.velbedex.android.chat2.analytics.ProductLine;
import tv.velbedex.android.chat2.api.message.User;
import tv.velbedex.android.chat2.api.message.UserNickChange;
import tv.velbedex.android.chat2.dialog.DisplayNameFragmentDialog;
import tv.velbedex.android.chat2.internal.rest.data.ServerUrlManager;
import tv.velbedex.chat2.ChatStateFragment;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.geisha.WebSocketClient;
import tv.velbedex.objects.data.property.PropertyStore;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.velbedex.DI;

/**
 * The chat2 tab of the player for a channel with uuchat, joined as PlayerScreenTabs joins it (the
 * retained ChatStateFragment hands its client to the ChatFragment), against the replacement chat2
 * server. The channel's owner, Bob, takes part as moderator through geisha's WebSocket client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    /**
     * One channel id serves as the socket's room parameter, the hash lock path and the content
     * descriptor alike.
     */
    private static final long CHANNEL = 1003;
    /**
     * Filled from the WebSocket listener's callbacks and drained by bobGets on the test thread,
     * hence a blocking queue.
     */
    private final BlockingQueue<String> toBob = new LinkedBlockingQueue<>();
    private ChatFragment fragment;
    private AppCompatActivity activity;
    private ActivityController<AppCompatActivity> controller;
    private WebSocketClient bob;

    @BeforeClass
    public static void pointAtLocalServer() throws Exception {
        LocalServer.url();
    }

    private static JsonObject get(String path) throws Exception {
        try (InputStream in = new URL(LocalServer.url() + path).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /**
     * The room's modes outlive the test; Bob, as moderator, turns them off again. The player is
     * closed, so the app's client leaves the room and frees its nick.
     */
    @After
    public void leaveRoom() throws Exception {
        // The activity goes down before the modes are reset. Each step is skipped when the test
        // never got that far, so a test without a moderator only closes the player.
        if (controller != null) controller.pause().stop().destroy();
        if (bob != null) {
            bob.send("{\"cmd\":\"changeState\",\"payload\":{\"type\":\"slowChat\",\"enabled\":false,\"slowModeDelay\":0}}");
            bob.send("{\"cmd\":\"changeState\",\"payload\":{\"type\":\"pauseChat\",\"enabled\":false}}");
            // Waits for the server to echo the pause reset before the socket is closed, so the
            // next test starts with the modes off; a false result is ignored here.
            bobGets("\"pauseChat\",\"enabled\":false");
            bob.disconnect();
        }
    }

    /** Bob, the channel's owner, in the room. */
    private void moderator() throws Exception {
        // The chain is: log in, fetch the channel's hash lock with that session, then take the
        // first WebSocket node from the node list. The room and the hash lock, as token, go into
        // the socket URL.
        String session = LocalServer.login("bob", "bob12345").sessionId;
        String hashLock = get("/channels/" + CHANNEL + "/hashlock.json?session_id=" + session).get("hash_lock").getAsString();
        String node = get("/nodes/websocket").getAsJsonArray("nodes").get(0).getAsJsonObject().get("url").getAsString();
        bob = new WebSocketClient(URI.create(node + "?room=" + CHANNEL + "&token=" + hashLock), null, "test",
                new WebSocketClient.Listener() {
                    public void onConnected() {
                    }

                    public void onMessage(String message) {
                        toBob.add(message);
                    }

                    public void onMessage(byte[] data) {
                    }

                    public void onDisconnected(int code, String reason) {
                    }

                    public void onError(Exception error) {
                    }
                });
        bob.connect();
        // The info command is the first frame awaited, so later bobGets calls only scan frames
        // that come after it.
        assertTrue(bobGets("\"cmd\":\"info\""));
    }

    private boolean bobGets(String text) throws InterruptedException {
        // Each poll waits up to 10 s. Frames that don't contain the text are dropped from the
        // queue, so a later call cannot find them. The loop returns false only when 10 s pass with
        // no new frame.
        for (String m = toBob.poll(10, TimeUnit.SECONDS); m != null; m = toBob.poll(10, TimeUnit.SECONDS)) {
            if (m.contains(text)) return true;
        }
        return false;
    }

    private void openChatTab() throws Exception {
        // A fresh uuid per call keeps this test's properties apart from those of earlier tests in
        // the same store.
        String uuid = UUID.randomUUID().toString();
        ContentDescriptor content = new ContentDescriptor(ContentType.LIVE, CHANNEL);
        PropertyStore store = DI.getComponent().propertyStore();
        store.createPropertiesIfNeeded(content, uuid);
        // Properties are filled asynchronously; the wait ends only once the hash property for this
        // uuid holds a value.
        until(() -> store.hashProperty(uuid).get() != null && store.hashProperty(uuid).get().isPresent());

        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        fragment = ChatFragment.newInstance(false);
        FragmentManager fm = activity.getSupportFragmentManager();
        // commitNow attaches the chat fragment and builds its view at once, so the fragment is
        // already in place when the initialize callback below calls into it.
        fm.beginTransaction().add(container.getId(), fragment).commitNow();
        // As PlayerScreenTabs.initChatFragment: the state fragment is added, then asked for the client.
        ChatStateFragment state = ChatStateFragment.newInstance(uuid, content);
        fm.beginTransaction().add(state, ChatStateFragment.class.getSimpleName()).commit();
        state.initialize(info -> {
            fragment.initialize(info.client, info.logic);
            return null;
        });
        // The state fragment's add was only committed; executePendingTransactions runs it now,
        // after the initialize callback has been registered.
        fm.executePendingTransactions();
        // Setup ends once the message input is shown.
        until(() -> input().getVisibility() == View.VISIBLE);
    }

    /**
     * Looks the view up anew on each call, so it follows the fragment's current view.
     */
    private EditText input() {
        return (EditText) fragment.getView().findViewById(R.id.ve_chat_message_input);
    }

    private void send(String text) {
        input().setText(text);
        fragment.getView().findViewById(R.id.ve_chat_send_button).performClick();
    }

    /** The name field of the display name dialog on screen, or null. */
    private EditText nameField() {
        DisplayNameFragmentDialog d = (DisplayNameFragmentDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(DisplayNameFragmentDialog.class.getSimpleName());
        // Null covers three cases: the dialog fragment was never added, it has no dialog, or its
        // dialog is not showing. Otherwise the first EditText found in the dialog window is
        // returned.
        return d == null || d.getDialog() == null || !d.getDialog().isShowing() ? null
                : (EditText) find(d.getDialog().getWindow().getDecorView(), EditText.class);
    }

    private void applyName(String name) throws Exception {
        until(() -> nameField() != null);
        EditText field = nameField();
        field.setText(name);
        DisplayNameFragmentDialog d = (DisplayNameFragmentDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(DisplayNameFragmentDialog.class.getSimpleName());
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets 200 ms pass through ChatTesting.idle before the caller inspects the dialog again.
        idle(200);
    }

    /**
     * Searches depth-first, with children in order. It returns the view itself when it matches,
     * and null when nothing in the tree does.
     */
    private static View find(View v, Class<? extends View> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void guestPicksAFreeNameAndMessagesComeAndGo() throws Exception {
        moderator();
        openChatTab();

        // The moderator's message must show in the tab before the guest does anything.
        bob.send("{\"cmd\":\"message\",\"payload\":{\"text\":\"welcome, guests\"}}");
        until(() -> texts(fragment.getView()).contains("welcome, guests"));

        // A guest is asked for a name before the first message; Bob's name is taken.
        send("hello");
        // A taken name leaves the dialog open, with an error on its field and the typed text kept,
        // as the next two lines check. A free name then reaches the room as the guest's nick.
        applyName("Bob");
        until(() -> nameField() != null && nameField().getError() != null);
        assertEquals("Bob", nameField().getText().toString());
        applyName("Carl");
        assertTrue(bobGets("\"nick\":\"Carl\""));

        // After a name is accepted the input shows again, and the held-back first message is sent
        // again in full.
        until(() -> input().getVisibility() == View.VISIBLE);
        send("hello");
        assertTrue(bobGets("\"text\":\"hello\""));
        until(() -> texts(fragment.getView()).contains("Carl"));
    }

    @Test
    public void slowAndPauseModesHoldTheInput() throws Exception {
        moderator();
        // Stored before the tab opens, so the client enters the room already named, without the
        // dialog.
        preferredNick("Dora");
        openChatTab();
        assertTrue(bobGets("\"nick\":\"Dora\""));
        // The idle pauses separate the join from the mode change, and the mode change from the
        // first send. The 60000 ms delay keeps the input hidden well past the end of the test.
        idle(300);
        bob.send("{\"cmd\":\"changeState\",\"payload\":{\"type\":\"slowChat\",\"enabled\":true,\"slowModeDelay\":60000}}");
        assertTrue(bobGets("\"slowChat\",\"enabled\":true"));
        idle(300);

        send("first");
        assertTrue(bobGets("\"text\":\"first\""));
        // With slow mode on, sending one message hides the input and shows a countdown text in its
        // place.
        until(() -> input().getVisibility() == View.GONE
                && texts(fragment.getView()).stream().anyMatch(t -> t.startsWith("Slow mode: you can send again in ")));

        bob.send("{\"cmd\":\"changeState\",\"payload\":{\"type\":\"pauseChat\",\"enabled\":true}}");
        // Pause mode then shows its own notice in the tab.
        until(() -> texts(fragment.getView()).contains("The chat is paused."));
    }

    @Test
    public void sendAfterTheScreenComesBackKeepsTheText() throws Exception {
        openChatTab();
        // Pause/stop, then start/resume, stands for leaving the screen and coming back to the same
        // fragment.
        controller.pause().stop();
        controller.start().resume();
        send("still here");
        idle(200);
        // After the send attempt, the input still holds the text that was typed.
        assertEquals("still here", input().getText().toString());
    }

    /** Join and nick events can come before the server has sent this client its own info. */
    @Test
    public void usersJoiningBeforeOwnInfoAreHandled() {
        // Built directly, with no authentication and empty session and rpin, so no UI or room is
        // involved. The test passes as long as neither call throws before destroy.
        ChatClient client = new ChatClient(RuntimeEnvironment.getApplication(),
                new ChatClient.ChatClientConfig(ProductLine.Pro, null, CHANNEL)
                        .setLoginType(LoginType.NoAuth).setChatLocation(ChatLocation.VE).setSessionId("").setRpin(""), false);
        client.onUserConnected(new User("42", false, "Eve"));
        client.onUserNickChange(new UserNickChange("42", "Eva"));
        client.destroy();
    }

    /**
     * A long session whose chat node drops now and then: each reconnect, as DefaultChat makes it,
     * reloads the node list, and every reload that lists the node gives its url.
     */
    @Test
    public void everyReconnectGetsTheNodeAgain() throws Exception {
        ServerUrlManager manager = new ServerUrlManager(LocalServer.url());
        BlockingQueue<Object> results = new LinkedBlockingQueue<>();
        ServerUrlManager.UrlSelectListener listener = new ServerUrlManager.UrlSelectListener() {
            public void onUrlSelected(String url) {
                results.add(url);
            }

            public void onError(Exception e) {
                results.add(e);
            }
        };
        // Eight rounds of reset, request and urlFailed. Each must yield a URL string within 10 s;
        // an Exception from onError, or a null from a timed-out poll, fails the assert with the
        // round number in its message.
        for (int drop = 0; drop < 8; drop++) {
            manager.reset();
            manager.requestUrl(listener);
            Object result = results.poll(10, TimeUnit.SECONDS);
            assertTrue("reconnect " + drop + ": " + result, result instanceof String);
            // Marks the URL as failed, as a dropped connection would, before the next round resets
            // the manager.
            manager.urlFailed();
        }
    }

    /** A guest who chose a name before: VEChatLogic asks for it again on entering. */
    private static void preferredNick(String nick) {
        // commit writes synchronously, so the nick is stored before the tab is opened; mode 0
        // opens the file as private to the app.
        RuntimeEnvironment.getApplication().getSharedPreferences(ChatStateFragment.CHAT_PREFS, 0)
                .edit().putString("Chat2ClientPreferredNickName", nick).commit();
    }
}
