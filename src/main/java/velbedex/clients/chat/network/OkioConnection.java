/*
 * Line transport over a plain TCP socket wrapped in Okio buffers. connect() must run before
 * readLine() or writeLine(), since it creates the socket and both buffers. Reads return one UTF-8
 * line without its terminator, and writes append CRLF and flush at once.
 */
package velbedex.clients.chat.network;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;
import okio.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OkioConnection implements Connection {
    /**
     * CR LF ends each written line; both are ASCII, so the default charset gives the same two
     * bytes.
     */
    private static final byte[] LINE_END = "\r\n".getBytes();
    private static final Logger logger = LoggerFactory.getLogger(OkioConnection.class);

    /**
     * All three stay null until connect(), and close() clears sink and socket.
     */
    private BufferedSource stream;
    private BufferedSink sink;
    private Socket socket;

    private final String server;
    private final int port;

    public OkioConnection(String server, int port) {
        this.server = server;
        this.port = port;
    }

    @Override
    public void connect() throws IOException {
        socket = SocketFactory.getDefault().createSocket(server, port);
        Sink socketSink = Okio.sink(socket.getOutputStream());
        sink = Okio.buffer(socketSink);
        // Okio applies the five-second limit to each single read or write operation, not to the
        // whole connection.
        sink.timeout().timeout(5, TimeUnit.SECONDS);
        Source source = Okio.source(socket.getInputStream());
        stream = Okio.buffer(source);
        stream.timeout().timeout(5, TimeUnit.SECONDS);
    }

    @Override
    public String readLine() throws IOException {
        // exhausted() blocks until data arrives or the peer closes, so end of stream yields null;
        // readUtf8Line strips "\n" or "\r\n".
        return !stream.exhausted() ? stream.readUtf8Line() : null;
    }

    /**
     * Synchronized with close(): the writes run on the client's executor while the reader thread
     * closes, and both use the sink's buffer.
     */
    @Override
    public synchronized void writeLine(String line) throws IOException {
        // Before connect() or after close() the socket is null, so the line is dropped without
        // error.
        boolean ready = (socket != null) && (!socket.isOutputShutdown());
        ready = ready && (socket.isConnected());
        if (ready) {
            // The null check follows the readiness test, so a null line is rejected only on an
            // open socket.
            if (line == null) {
                throw new NullPointerException("The frame to be sent is null");
            }
            sink.writeUtf8(line);
            sink.write(LINE_END);
            // Flushing each line sends it immediately instead of leaving it buffered.
            sink.flush();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        // Holds the failure so that the finally block still clears the references.
        IOException wsCleanupEx = null;
        try {
            if (sink != null) {
                sink.close();
            }
            if (stream != null) {
                stream.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            wsCleanupEx = e;
        } finally {
            sink = null;
            socket = null;
        }

        // The references are cleared first, then the cleanup failure is rethrown.
        if (wsCleanupEx != null) {
            throw wsCleanupEx;
        }
    }
}
