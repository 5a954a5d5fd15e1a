/*
 * Keeps one WebSocket connection at a time. connect() starts a reading thread that opens a plain
 * or TLS socket, runs the HTTP upgrade and checks Sec-WebSocket-Accept, then hands the stream to
 * HybiParser. The parser calls back into the package-private on… methods. Frames built by the
 * parser are written through the connection's sink on the single sender executor. Each
 * Connection's ended flag settles which path reports the end, and a thread-local lets end() find
 * the reading thread's own connection after mConnection has moved on.
 */
package tv.velbedex.geisha;

import android.os.Build;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.ByteString;
import okio.Okio;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A WebSocket (RFC 6455) client: the opening handshake and the reading run on a thread of each
 * connection, frames are parsed by {@link HybiParser}, and sends go out in order on a single
 * sender thread. The listener is called on the reading thread (onDisconnected after disconnect()
 * on the sender thread) and gets exactly one of onDisconnected/onError per connection.
 */
public class WebSocketClient {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketClient.class.getName());

    /**
     * Fixed value that RFC 6455 appends to the client key before SHA-1 hashing to form the
     * expected accept value.
     */
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final int CLOSE_STATUS_NORMAL = 1000;
    /**
     * Not a wire close code: it is reported to onDisconnected when the peer's stream ends.
     */
    private static final int CLOSE_STATUS_STREAM_EOF = -1;

    public interface Listener {
        void onConnected();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnected(int code, String reason);

        void onError(Exception error);
    }

    private final URI mURI;
    private final URI mOrigin;
    private final String mUserAgent;
    private final Listener mListener;
    /**
     * A single thread writes frames in the order they were queued and never writes to a sink
     * concurrently. As a daemon thread it does not keep the process alive.
     */
    private final ExecutorService mSender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            final Thread thread = new Thread(runnable, "geisha-websocket-send");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * The current connection; connect() replaces it once the previous one has ended.
     */
    private volatile Connection mConnection;

    /** The connection whose reading runs on the calling thread, if any. */
    private final ThreadLocal<Connection> mReading = new ThreadLocal<>();

    /**
     * Nothing is opened until connect() is called.
     */
    public WebSocketClient(URI uri, URI origin, String userAgent, Listener listener) {
        mURI = uri;
        mOrigin = origin;
        mUserAgent = userAgent;
        mListener = listener;
    }

    public boolean isConnected() {
        final Connection connection = mConnection;
        return connection != null && connection.connected;
    }

    /**
     * Synchronized so two concurrent calls cannot both see the old connection as ended and start
     * two reading threads.
     */
    public synchronized void connect() {
        // A connection that has not ended is kept.
        if (mConnection != null && !mConnection.ended.get()) {
            return;
        }
        // Set before the thread starts, so a disconnect() right after connect() finds and ends
        // this connection even while the handshake is still running.
        final Connection connection = new Connection();
        mConnection = connection;
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Lets end(), called from parser callbacks on this thread, act on this connection
                // even if mConnection has since been replaced.
                mReading.set(connection);
                try {
                    final BufferedSource source = open(connection);
                    connection.connected = true;
                    mListener.onConnected();
                    // Blocks while reading frames; handshake and read failures both land in the
                    // catch below.
                    connection.parser.start(source);
                } catch (Exception e) {
                    // Reports onError only if nothing else ended the connection first; a read
                    // failing because disconnect() closed the socket reports nothing here.
                    if (connection.ended.compareAndSet(false, true)) {
                        connection.close();
                        mListener.onError(e);
                    }
                }
            }
        }, "geisha-websocket");
        thread.setDaemon(true);
        thread.start();
    }

    public void disconnect() {
        final Connection connection = mConnection;
        // Only the first caller gets past this check; a repeated disconnect, or one after the peer
        // ended the connection, does nothing.
        if (connection == null || !connection.ended.compareAndSet(false, true)) {
            return;
        }
        connection.connected = false;
        // Queues the close frame ahead of the socket's closing below.
        connection.parser.close();
        // onDisconnected then runs on the sender thread with code 1000, whatever the peer answers.
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                connection.close();
                mListener.onDisconnected(CLOSE_STATUS_NORMAL, "disconnected");
            }
        });
    }

    public void send(String data) {
        sendFrame(mConnection.parser.frame(data));
    }

    public void send(byte[] data) {
        sendFrame(mConnection.parser.frame(data));
    }

    void onTextMessage(String message) {
        mListener.onMessage(message);
    }

    void onBinaryMessage(byte[] data) {
        mListener.onMessage(data);
    }

    void onWebSocketDisconnected(int code, String reason) {
        end(code, reason);
    }

    void onSocketClosedByPeer() {
        end(CLOSE_STATUS_STREAM_EOF, "EOF");
    }

    /**
     * The connection is captured now, so a frame queued before a reconnect is written to the old
     * connection's sink, or dropped if close() has cleared it.
     */
    void sendFrame(final byte[] frame) {
        final Connection connection = mConnection;
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                final BufferedSink sink = connection.sink;
                // The sink is null until the handshake has been verified, and again after close().
                if (sink == null) {
                    logger.warn("Frame dropped, the socket is not open");
                    return;
                }
                try {
                    sink.write(frame);
                    sink.flush();
                } catch (IOException e) {
                    logger.warn("Sending a frame failed", e);
                }
            }
        });
    }

    private void end(int code, String reason) {
        final Connection reading = mReading.get();
        // On a reading thread this is that thread's own connection; on any other thread it is the
        // current one.
        final Connection connection = reading != null ? reading : mConnection;
        if (connection.ended.compareAndSet(false, true)) {
            connection.close();
            mListener.onDisconnected(code, reason);
        }
    }

    /** Opens the socket and runs the opening handshake; returns the stream of frames. */
    private BufferedSource open(Connection connection) throws IOException {
        // https is treated like wss. Without an explicit port, secure connections use 443 and
        // others 80.
        final boolean secure = "wss".equalsIgnoreCase(mURI.getScheme()) || "https".equalsIgnoreCase(mURI.getScheme());
        final int port = mURI.getPort() != -1 ? mURI.getPort() : (secure ? 443 : 80);
        String path = mURI.getRawPath() == null || mURI.getRawPath().isEmpty() ? "/" : mURI.getRawPath();
        if (mURI.getRawQuery() != null) {
            path += "?" + mURI.getRawQuery();
        }
        final SocketFactory factory = secure ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
        final Socket socket = factory.createSocket(mURI.getHost(), port);
        if (secure) {
            final SSLSocket sslSocket = (SSLSocket) socket;
            // From API 24 on, the TLS handshake itself checks the host name through endpoint
            // identification. On older versions the default verifier checks the session, and
            // getSession runs the handshake if it has not run yet.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                final SSLParameters parameters = sslSocket.getSSLParameters();
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(parameters);
            } else if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(mURI.getHost(), sslSocket.getSession())) {
                socket.close();
                throw new SSLPeerUnverifiedException(mURI.getHost());
            }
        }
        connection.socket = socket;
        // Once the socket is closed, the handshake I/O below fails, and because ended is already
        // set, the reader's catch reports nothing.
        if (connection.ended.get()) {
            // disconnect() came during the connect.
            connection.close();
        }
        final BufferedSource source = Okio.buffer(Okio.source(socket));
        final BufferedSink sink = Okio.buffer(Okio.sink(socket));

        // The key is 16 random bytes in base64, as RFC 6455 requires.
        final byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        final String key = ByteString.of(nonce).base64();
        final String host = mURI.getPort() != -1 ? mURI.getHost() + ":" + port : mURI.getHost();
        final StringBuilder request = new StringBuilder()
                .append("GET ").append(path).append(" HTTP/1.1\r\n")
                .append("Upgrade: websocket\r\n")
                .append("Connection: Upgrade\r\n")
                .append("Host: ").append(host).append("\r\n")
                .append("Sec-WebSocket-Key: ").append(key).append("\r\n")
                .append("Sec-WebSocket-Version: 13\r\n");
        if (mOrigin != null) {
            request.append("Origin: ").append(mOrigin.toString()).append("\r\n");
        }
        if (mUserAgent != null) {
            request.append("User-Agent: ").append(mUserAgent).append("\r\n");
        }
        request.append("\r\n");
        sink.writeUtf8(request.toString());
        sink.flush();

        final String statusLine = source.readUtf8LineStrict();
        // "HTTP/1.1 101 Switching Protocols" splits into three parts with "101" second; the limit
        // of 3 keeps a reason phrase with spaces in one part.
        final String[] status = statusLine.split(" ", 3);
        if (status.length < 2 || !"101".equals(status[1])) {
            throw new IOException("WebSocket handshake refused: " + statusLine);
        }
        String accept = null;
        String line;
        // Reads headers up to the blank line and matches the name case-insensitively, so the last
        // Sec-WebSocket-Accept wins. If the header is missing, accept stays null and the check
        // below fails.
        while (!(line = source.readUtf8LineStrict()).isEmpty()) {
            final int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toLowerCase(Locale.US).equals("sec-websocket-accept")) {
                accept = line.substring(colon + 1).trim();
            }
        }
        if (!expectedAccept(key).equals(accept)) {
            throw new IOException("Bad Sec-WebSocket-Accept: " + accept);
        }
        // The sink is published only after the accept value has been checked, so frames sent
        // earlier are dropped rather than written into the handshake.
        connection.sink = sink;
        return source;
    }

    /**
     * Base64 of the SHA-1 digest of the key followed by the GUID. Java platforms must provide
     * SHA-1 and UTF-8, so the catch is not expected to run.
     */
    private static String expectedAccept(String key) {
        try {
            final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            return ByteString.of(sha1.digest((key + GUID).getBytes("UTF-8"))).base64();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * One socket from connect to its end; ended is set once, by whichever end comes first.
     */
    private final class Connection {
        /**
         * Each connection gets a new parser, so parser state does not carry over between
         * connections.
         */
        final HybiParser parser = new HybiParser(WebSocketClient.this);
        final AtomicBoolean ended = new AtomicBoolean(false);
        volatile Socket socket;
        volatile BufferedSink sink;
        volatile boolean connected;

        /**
         * Clearing the sink before closing the socket makes frames still queued on the sender
         * thread get dropped instead of written.
         */
        void close() {
            connected = false;
            sink = null;
            final Socket toClose = socket;
            if (toClose != null) {
                try {
                    toClose.close();
                } catch (IOException e) {
                    logger.debug("Closing the socket failed", e);
                }
            }
        }
    }
}
