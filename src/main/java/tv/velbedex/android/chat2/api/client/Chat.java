package tv.velbedex.android.chat2.api.client;

/**
 * One chat room connection. Requests are sent over the socket at once; their answers arrive at
 * the {@link ChatListener} given to the {@link ChatBuilder}.
 */
public interface Chat {

    void connect();

    void disconnect();

    void sendMessage(String text);

    void requestLastMessages();

    void requestChangeNick(String nick);

    void requestMessageDelete(long msgId);

    void requestMessagesClear();

    void requestPauseMode(boolean enabled);

    void requestSlowMode(boolean enabled, long delay);
}
