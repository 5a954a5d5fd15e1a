/*
 * Plays the IRC server by hand on a loopback socket. The test reads each line the ChatClient
 * writes, checks it, and writes the server's reply, so the reads and sends follow the order in
 * which the client registers, asks WHO and joins. Whatever the client reports to its listener goes
 * into a blocking queue as "nick: message", or as an error entry, and is polled with a timeout.
 * The in and out fields hold the accepted socket's streams and are shared with send.
 */
package velbedex.clients.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The IRC client against a scripted server on loopback: nick taken, registration, WHO, JOIN, then
 * a message from another member and one of our own.
 */
public class ChatClientTest {

    private BufferedReader in;
    private Writer out;

    @Test
    public void joinsRoomAfterNickInUseAndExchangesMessages() throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of one and bound only to
        // loopback; the client is pointed at it through getLocalPort.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        ChatClient client = connectAlice(server, received);

        Socket socket = server.accept();
        // A 5 s read timeout makes a missing line fail the test with a SocketTimeoutException
        // instead of hanging.
        socket.setSoTimeout(5000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);

        assertEquals("USER alice 0 * :alice", in.readLine());
        assertEquals("NICK :alice", in.readLine());
        // 433 is the reply for a nick already in use; the client retries with its name, a dash and
        // digits, which are checked with a pattern because the digits vary.
        send(":srv 433 * alice :Nickname is already in use");
        String nickLine = in.readLine();
        assertTrue(nickLine, nickLine.matches("NICK :alice-\\d+"));
        String nick = nickLine.substring("NICK :".length());

        send(":srv 001 " + nick + " :Welcome");
        send(":srv 376 " + nick + " :End of MOTD");
        // The WHO for the room comes only after the end of the MOTD (376), and the JOIN only after
        // the end of the WHO list (315).
        assertEquals("WHO :#room", in.readLine());
        send(":srv 315 " + nick + " #room :End of WHO list");
        assertEquals("JOIN :#room", in.readLine());

        send(":bob!b@example.host PRIVMSG #room :hello");
        // A PRIVMSG to the room from another member reaches the listener as that member's nick and
        // the text after the colon.
        assertEquals("bob: hello", received.poll(5, TimeUnit.SECONDS));

        client.sendMessage("hi there");
        // The client's own message is reported to the listener under the nick from the retry, and
        // it is written to the room as a PRIVMSG.
        assertEquals(nick + ": hi there", received.poll(5, TimeUnit.SECONDS));
        assertEquals("PRIVMSG #room :hi there", in.readLine());

        client.disconnect();
        // disconnect sends a bare QUIT line.
        assertEquals("QUIT", in.readLine());
        socket.close();
        server.close();
    }

    @Test
    public void readsNicksWithPipeCloakedHostsAndEmptyTrailing() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        connectAlice(server, received);
        Socket socket = server.accept();
        // This test skips registration and sends lines right after the connection is accepted; it
        // sets no read timeout because it reads nothing.
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);

        // The nick contains a pipe and the host a slash; the nick ends at the '!'.
        send(":bob|away!b@user/bob PRIVMSG #room :hi");
        assertEquals("bob|away: hi", received.poll(5, TimeUnit.SECONDS));
        // An empty trailing part after the colon gives an empty message, not a dropped one.
        send(":carol!c@example.host PRIVMSG #room :");
        assertEquals("carol: ", received.poll(5, TimeUnit.SECONDS));
        socket.close();
        server.close();
    }

    /** Connects a client as alice to the test's server socket, putting what the listener hears into received. */
    private static ChatClient connectAlice(ServerSocket server, final BlockingQueue<String> received) {
        ChatClientFactory factory = new ChatClientFactory("127.0.0.1", "Room");
        // The port is set on the factory before create, so the client connects to the test's
        // socket.
        factory.setPort(server.getLocalPort());
        factory.setDisplayName("alice");
        factory.setAuthData("alice", null);
        factory.setListener(new ChatListener() {
            public void onConnected() {}
            public void onMessage(String nick, String message) { received.add(nick + ": " + message); }
            public void onDirectMessage(String from, String message) {}
            public void onDisconnected() {}
            // Errors go into the queue as well, so a failure shows up as an unexpected entry in an
            // assertion instead of passing silently.
            public void onError(String error) { received.add("error " + error); }
            public void onFatalError(Exception exception) { received.add("fatal " + exception); }
        });
        ChatClient client = factory.create();
        client.connect();
        return client;
    }

    private void send(String line) throws Exception {
        // IRC lines end with CR LF, and flushing sends each line at once, before the test waits
        // for the client's answer.
        out.write(line + "\r\n");
        out.flush();
    }
}
