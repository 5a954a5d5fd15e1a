package tv.velbedex.chat;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import tv.velbedex.loginmodule.LoginStatus;
import tv.velbedex.ve.remoteservice.LocalServer;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.DI;

/**
 * Test helpers for the screen tests: waiting while the main looper runs, logging in and out, the
 * texts a view shows, and another member of an IRC room on the replacement chat server.
 */
public final class ChatTesting {

    private ChatTesting() {
    }

    /** Runs the main looper until the condition holds (at most about 10 s). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    /** Runs the main looper for the given time, for callbacks that show nothing yet. */
    public static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * Logs the user in as the login screen does: the session is saved and the server's refresh of
     * it logs the user in. The app's start-up refresh of the stored (empty) session clears the
     * session when it fails, so its answer is waited for first, and a cleared save is repeated.
     */
    public static RemoteUser login(String userName, String password) throws Exception {
        RemoteUser user = LocalServer.login(userName, password);
        LoginState state = DI.getComponent().loginState();
        BooleanSupplier loggedIn = () -> DI.getComponent().session().getLoginStatus() == LoginStatus.LoggedIn
                && state.isLoggedIn() && user.sessionId.equals(state.getUser().sessionId);
        idle(300);
        for (int i = 0; i < 3 && !loggedIn.getAsBoolean(); i++) {
            DI.getComponent().session().saveSession(user, password);
            for (int j = 0; j < 300 && !loggedIn.getAsBoolean(); j++) idle(10);
        }
        until(loggedIn);
        return user;
    }

    /** Logs out as the settings screen does, so no stored session outlives the test. */
    public static void logout() {
        DI.getComponent().session().logout();
        ShadowLooper.idleMainLooper();
    }

    /** The texts of every TextView under the view, after a layout pass. */
    public static List<String> texts(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** A plain IRC client in a room of the chat server on this machine (port 6667). */
    public static final class IrcPeer implements Closeable {
        private final Socket socket;
        private final OutputStream out;
        private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

        private IrcPeer(String nick, String room) throws IOException {
            socket = new Socket("127.0.0.1", 6667);
            out = socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> {
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
                } catch (IOException ignored) {
                }
            }, "irc-peer");
            reader.setDaemon(true);
            reader.start();
            send("NICK " + nick);
            send("USER peer 0 * :Peer");
            send("JOIN " + room);
        }

        /** Registers under the nick and joins the room; returns once the join is confirmed. */
        public static IrcPeer join(String nick, String room) throws Exception {
            IrcPeer peer = new IrcPeer(nick, room);
            peer.expect(" 366 ");
            return peer;
        }

        public void send(String line) throws IOException {
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** The next line that contains the text (within 10 s), or null. */
        public String expect(String text) throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            for (long left; (left = end - System.currentTimeMillis()) > 0; ) {
                String line = lines.poll(left, TimeUnit.MILLISECONDS);
                if (line != null && line.contains(text)) return line;
            }
            return null;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
