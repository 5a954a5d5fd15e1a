/*
 * Owns the reading side of the connection. A dedicated thread opens the connection, reads lines
 * until end of stream, an I/O error or a disconnect request, and then closes it. Every event is
 * handed to the listener as a small Runnable posted on the callback executor, so the listener
 * never runs on the reader thread. With a serial executor the listener sees connected, each line,
 * any error and the final disconnect in the order they were posted.
 */
package velbedex.clients.chat.client;

import java.io.IOException;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import velbedex.clients.chat.network.Connection;

class ChatReader {
    private final static Logger logger = LoggerFactory.getLogger(ChatReader.class);
    private volatile boolean connected;
    private Thread thread;
    private final Connection connection;
    private final ChatReaderListener listener;
    private final Executor callbackExecutor;

    ChatReader(Connection gateway, ChatReader.ChatReaderListener callback, Executor callbackExecutor) {
        connection = gateway;
        listener = callback;
        this.callbackExecutor = callbackExecutor;
    }

    public void connect() {
        // Starts a reader thread only when none is alive, so repeated calls while running do
        // nothing; once the thread has ended, a call starts a fresh thread that calls
        // connection.connect again.
        if (thread == null || !thread.isAlive()) {
            thread = new Thread(new Runnable() {
                public void run() {
                    try {
                        connection.connect();
                        // Set only after connect succeeds; if connection.connect fails, the flag
                        // stays false, so that error is not posted, though the disconnect callback
                        // still is.
                        connected = true;

                        callbackExecutor.execute(new ChatReader.ConnectedCallback());

                        parseInput();
                    } catch (IOException e) {
                        if (connected) {
                            callbackExecutor.execute(new ChatReader.ConnectionErrorCallback(e));
                        }
                    }

                    disconnectTCP();
                }
            }, "IRC Client");
            thread.start();
        }

    }

    /**
     * Only clears the flag; the loop checks it between reads, so a readLine that is already
     * blocked keeps waiting until a line or end of stream arrives.
     */
    public void disconnect() {
        connected = false;
    }

    private void parseInput() throws IOException {
        while (connected) {
            String line = connection.readLine();
            // A null line means end of stream and ends the loop without an error callback.
            if (line != null) {
                callbackExecutor.execute(new ChatReader.LineReadCallback(line));
            } else {
                connected = false;
                return;
            }
        }

    }

    /**
     * DisconnectCallback is always posted in finally, after the error callback if close failed.
     */
    private void disconnectTCP() {
        connected = false;

        try {
            connection.close();
        } catch (IOException e) {
            logger.error("Error while disconnecting", e);
            callbackExecutor.execute(new ChatReader.ConnectionErrorCallback(e));
        } finally {
            logger.info("Socket is closed, client stopped");
            callbackExecutor.execute(new ChatReader.DisconnectCallback());
        }

    }

    public interface ChatReaderListener {
        void onConnected();

        void onLineRead(String line);

        void onConnectionError(IOException error);

        void onDisconnected();
    }

    class DisconnectCallback implements Runnable {
        private DisconnectCallback() {
        }

        public void run() {
            listener.onDisconnected();
        }
    }

    class ConnectionErrorCallback implements Runnable {
        private final IOException error;

        private ConnectionErrorCallback(IOException error) {
            this.error = error;
        }

        public void run() {
            listener.onConnectionError(error);
        }
    }

    class LineReadCallback implements Runnable {
        private final String line;

        private LineReadCallback(String line) {
            this.line = line;
        }

        public void run() {
            listener.onLineRead(line);
        }
    }

    class ConnectedCallback implements Runnable {
        private ConnectedCallback() {
        }

        public void run() {
            listener.onConnected();
        }
    }
}
