/*
 * Callbacks a ChatClient uses to report connection state, channel and direct messages, and errors.
 */
package velbedex.clients.chat;

public interface ChatListener {
    void onConnected();

    void onMessage(String nick, String message);

    void onDirectMessage(String from, String message);

    void onDisconnected();

    void onError(String error);

    void onFatalError(Exception exception);
}
