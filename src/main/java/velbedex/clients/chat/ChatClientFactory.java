/*
 * Collects connection settings through setters and builds a ChatClientImpl in create, filling in
 * defaults for whatever was left unset.
 */
package velbedex.clients.chat;

import velbedex.clients.chat.client.ChatClientImpl;
import velbedex.clients.chat.client.DummyListener;
import velbedex.clients.chat.data.Anonymous;
import velbedex.clients.chat.data.Channel;
import velbedex.clients.chat.data.User;

public class ChatClientFactory {
    private static final int DEFAULT_PORT = 6667;
    private String displayName;
    private ChatListener listener;
    private int port;
    private String sessionId;
    private String userName;
    private String server;
    private Channel channel;

    public ChatClientFactory(String server, String channelName) {
        this.server = server;
        this.channel = Channel.from(channelName);
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAuthData(String userName, String sessionId) {
        this.userName = userName;
        this.sessionId = sessionId;
    }

    public void setListener(ChatListener listener) {
        this.listener = listener;
    }

    public ChatClient create() {
        // A named User needs both a display name and a user name; if either is missing the client
        // connects as Anonymous, even when a session id was set.
        User user = this.displayName != null && this.userName != null ? new User(this.displayName, this.userName) : new Anonymous();

        // Zero means unset, so leaving the port alone or calling setPort(0) gives 6667; defaults
        // are written back into the fields, so later create calls reuse them.
        if (this.port == 0) {
            this.port = DEFAULT_PORT;
        }

        if (this.listener == null) {
            this.listener = new DummyListener();
        }

        return new ChatClientImpl(this.server, this.port, user, this.channel, this.sessionId, this.listener);
    }
}
