/*
 * Tests WebSocketClient against a one-connection WebSocket server on a loopback socket, written
 * with plain sockets. The server thread records the handshake request lines and answers with the
 * computed accept key. It then sends "hello", unmasks and echoes the client's first frame, and
 * sends a close frame with code 1000. The listener turns each callback into a string on a queue
 * and replies "hi" when "hello" arrives. The test checks the order connected, hello, echo:hi,
 * disconnected 1000, then the request path and user agent.
 */
package tv.velbedex.geisha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WebSocketClientTest {

    /**
     * A one-connection WebSocket server: it accepts the handshake, sends "hello", echoes the
     * client's first text frame back as "echo:..." and then closes with code 1000.
     */
    private static Thread serve(final ServerSocket server, final BlockingQueue<String> requestLines) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = server.accept()) {
                    final DataInputStream in = new DataInputStream(socket.getInputStream());
                    final OutputStream out = socket.getOutputStream();
                    String key = null;
                    String line;
                    // Header lines are read up to the blank line that ends the HTTP request; each
                    // one is queued so the test can look for the request line and User-Agent.
                    while (!(line = readLine(in)).isEmpty()) {
                        requestLines.add(line);
                        if (line.startsWith("Sec-WebSocket-Key: ")) {
                            key = line.substring("Sec-WebSocket-Key: ".length());
                        }
                    }
                    // The accept value is Base64 of the SHA-1 of the client's key followed by the
                    // fixed GUID the WebSocket handshake defines; a client following the handshake
                    // rejects a mismatch.
                    final String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                            .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8)));
                    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                            + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    writeFrame(out, 0x1, "hello".getBytes(StandardCharsets.UTF_8));

                    // The first byte, carrying FIN and opcode, is skipped because the client is
                    // expected to send one text frame.
                    in.readUnsignedByte();
                    final byte[] mask = new byte[4];
                    // The second byte's low 7 bits are the payload length and its top bit is the
                    // mask flag that client frames set; a one-byte length covers payloads up to
                    // 125 bytes, enough for "hi".
                    final byte[] payload = new byte[in.readUnsignedByte() & 0x7f];
                    in.readFully(mask);
                    in.readFully(payload);
                    // Client payloads are XORed with the 4-byte mask, cycling by position, so
                    // XORing again restores the text: byte 5 uses mask[1].
                    for (int i = 0; i < payload.length; i++) {
                        payload[i] ^= mask[i % 4];
                    }
                    writeFrame(out, 0x1, ("echo:" + new String(payload, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                    // A close frame's payload starts with the status code as two big-endian bytes:
                    // 0x03, 0xe8 is 3 * 256 + 232 = 1000, a normal closure.
                    writeFrame(out, 0x8, new byte[]{0x03, (byte) 0xe8});
                    // The pause keeps the socket open so the client can read the close frame
                    // before try-with-resources closes the connection.
                    Thread.sleep(500);
                } catch (Exception e) {
                    // An exception on this thread would not fail the test, so it is queued
                    // instead, and the request-line assertions then fail.
                    requestLines.add("server failed: " + e);
                }
            }
        });
        thread.start();
        return thread;
    }

    private static String readLine(DataInputStream in) throws Exception {
        final StringBuilder line = new StringBuilder();
        int c;
        // CR is dropped so each line lacks its CRLF ending, and an empty result marks the blank
        // line after the headers.
        while ((c = in.read()) != '\n') {
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static void writeFrame(OutputStream out, int opcode, byte[] payload) throws Exception {
        // 0x80 sets FIN, so each frame is complete on its own; the length goes out as one byte
        // with no mask, since server frames are unmasked, so only payloads under 126 bytes fit.
        out.write(0x80 | opcode);
        out.write(payload.length);
        out.write(payload);
        out.flush();
    }

    @Test
    public void exchangesTextFramesAndReportsTheServersClose() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address with a backlog of 1,
        // and the client's URI is built from getLocalPort.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        final BlockingQueue<String> requestLines = new ArrayBlockingQueue<>(32);
        final BlockingQueue<String> events = new ArrayBlockingQueue<>(8);
        final Thread serverThread = serve(server, requestLines);

        // The one-element array lets the anonymous listener reach the client, which is assigned
        // only after the listener is created.
        final WebSocketClient[] client = new WebSocketClient[1];
        client[0] = new WebSocketClient(URI.create("ws://127.0.0.1:" + server.getLocalPort() + "/1/media"),
                URI.create("http://origin.example"), "test-agent", new WebSocketClient.Listener() {
            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onMessage(String message) {
                events.add(message);
                if (message.equals("hello")) {
                    // Replying inside onMessage answers the greeting, and the server waits for
                    // this frame before echoing.
                    client[0].send("hi");
                }
            }

            @Override
            public void onMessage(byte[] data) {
                events.add("binary");
            }

            @Override
            public void onDisconnected(int code, String reason) {
                events.add("disconnected " + code);
            }

            @Override
            public void onError(Exception error) {
                events.add("error " + error);
            }
        });
        client[0].connect();

        // Each poll waits up to 5 s and returns null on timeout, so a missing or out-of-order
        // event fails the matching assertEquals.
        assertEquals("connected", events.poll(5, TimeUnit.SECONDS));
        assertEquals("hello", events.poll(5, TimeUnit.SECONDS));
        assertEquals("echo:hi", events.poll(5, TimeUnit.SECONDS));
        assertEquals("disconnected 1000", events.poll(5, TimeUnit.SECONDS));
        assertTrue(requestLines.contains("GET /1/media HTTP/1.1"));
        assertTrue(requestLines.contains("User-Agent: test-agent"));
        // The server thread is given time to finish its pause and close the connection before the
        // listening socket is closed.
        serverThread.join(5000);
        server.close();
    }
}
