/*
 * Contract for a chat session: attach a listener, connect, send channel or direct messages, and
 * disconnect.
 */
package velbedex.clients.chat;

public interface ChatClient {
    void setListener(ChatListener listener);

    void connect();

    boolean sendMessage(String message);

    boolean sendDirectMessage(String to, String message);

    void disconnect();

    boolean isConnected();
}
