/*
 * Collects the five settings for one chat room and, in build, wires them into a DefaultChat. The
 * server provider URL goes into a new ServerUrlManager, and the callback executor goes with a new
 * DefaultWebSocketClient into a new SocketAdapter.
 */
package tv.velbedex.android.chat2.api.client;

import java.util.concurrent.Executor;

import tv.velbedex.android.chat2.internal.client.DefaultChat;
import tv.velbedex.android.chat2.internal.core.SocketAdapter;
import tv.velbedex.android.chat2.internal.rest.data.ServerUrlManager;
import tv.velbedex.android.chat2.internal.socket.DefaultWebSocketClient;

/**
 * Builds a {@link Chat} for one room. The server list is read from serverProviderUrl, and the
 * listener is called on callbackExecutor.
 */
public class ChatBuilder {

    private final String hashLockObject;
    private final String serverProviderUrl;
    private final String room;
    private final ChatListener listener;
    private final Executor callbackExecutor;

    public ChatBuilder(String hashLockObject, String serverProviderUrl, String room, ChatListener listener, Executor callbackExecutor) {
        this.hashLockObject = hashLockObject;
        this.serverProviderUrl = serverProviderUrl;
        this.room = room;
        this.listener = listener;
        this.callbackExecutor = callbackExecutor;
    }

    public Chat build() {
        // Each call creates a fresh ServerUrlManager, SocketAdapter and socket client, so two
        // builds give two chats that share only the listener and the stored settings.
        return new DefaultChat(hashLockObject, new ServerUrlManager(serverProviderUrl), room, listener,
                new SocketAdapter(callbackExecutor, new DefaultWebSocketClient()));
    }
}
