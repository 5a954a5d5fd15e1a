/*
 * Line-oriented transport: connect first, then read and write whole lines, then close.
 */
package velbedex.clients.chat.network;

import java.io.IOException;

public interface Connection {
    void connect() throws IOException;

    String readLine() throws IOException;

    void writeLine(String line) throws IOException;

    void close() throws IOException;
}
