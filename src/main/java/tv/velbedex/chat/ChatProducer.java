/*
 * Keeps one chat connection per producer and fans its events out to registered listeners. The
 * ChatSettings property supplies server and room, and login changes supply display name, user name
 * and session id; both write into one shared ChatDataInfo. connect() builds a client from that
 * info only when server and room are set and no client exists, with this producer as the client's
 * listener. Client callbacks are posted to the Handler captured at construction, so listeners and
 * the message list are touched on that looper's thread. disconnect() detaches and drops the client
 * and clears the message list and the connected flag.
 */
package tv.velbedex.chat;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import quince.Lists;
import quince.Strings;
import quince.property.Property;
import quince.property.Subscriber;

import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.velbedex.DI;

import velbedex.clients.chat.ChatClient;
import velbedex.clients.chat.ChatClientFactory;

public class ChatProducer implements LoginState.LoginStateListener, velbedex.clients.chat.ChatListener
{
    private final Handler handler;

    /**
     * Only changes what the next connect() uses: disabling clears server and room so isValid()
     * fails, but a client already running is left alone.
     */
    class ChatSettingsSubscriber implements Subscriber<ChatSettings>
    {
        @Override
        public void onPropertyChanged(ChatSettings sessionInfoResults)
        {
            if(sessionInfoResults.enabled) {
                chatDataInfo.server = sessionInfoResults.serverName;
                chatDataInfo.room = sessionInfoResults.roomName;
            }
            else {
                chatDataInfo.server = null;
                chatDataInfo.room = null;
            }
        }
    }

    public ChatProducer(Property<ChatSettings> chatSettingsProperty) {


        chatSettingsProperty.subscribe(new ChatSettingsSubscriber());
        // Binds callbacks to the looper of the constructing thread; Looper.myLooper() returns null
        // on a thread without a looper, so the producer has to be built on one that has it.
        handler = new Handler(Looper.myLooper());
        DI.getComponent().loginState().addListener(this);

    }

    /**
     * Written by connect(), disconnect() and onDisconnected(), the last on whatever thread the
     * client calls back on; volatile makes the latest write visible to the null checks.
     */
    private volatile ChatClient client;

    /**
     * Notified in registration order; ArrayList keeps duplicates, so a listener added twice is
     * told twice, and remove() drops only the first copy.
     */
    private final List<ChatListener> listeners = new ArrayList<ChatListener>();

    /**
     * Register a chat listener.
     * The {@link ChatListener#onChatConnected()} method will be called immediately if we have an active connection
     * @param listener to register
     */
    public void addListener(ChatListener listener)
    {
        listeners.add(listener);

        // A late listener is told about a connection that already happened, since the onConnected
        // broadcast has passed it by.
        if (chatConnected) {
            listener.onChatConnected();
        }

        // Hands over the live list rather than a copy, so later messages appear in it and the
        // listener only needs the bare onChatMessage() signal afterwards.
        listener.onChatMessageList(chatMessages);
    }

    /**
     * Unregister a chat listener.
     * @param listener to unregister
     */
    public void removeListener(ChatListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Mutable holder filled by the settings subscriber and the login listener and read by
     * connect(); user name, session id and display name may be null when logged out and are passed
     * on as they are.
     */
    public static class ChatDataInfo {
        public String displayName;
        public String userName;
        public String sessionId = null;
        public String server = null;
        public String room = null;
        
        /**
         * Only server and room are required, e.g. server "s" with an empty room gives false and
         * connect() does nothing.
         */
        public boolean isValid() {
            return !Strings.isNullOrEmpty(server) && !Strings.isNullOrEmpty(room);
        }

        @Override
        public String toString() {
            return "ChatDataInfo{" +
                    "displayName='" + displayName + '\'' +
                    ", userName='" + userName + '\'' +
                    ", sessionId='" + sessionId + '\'' +
                    ", server='" + server + '\'' +
                    ", room='" + room + '\'' +
                    '}';
        }
    }

    private final ChatDataInfo chatDataInfo = new ChatDataInfo();

    /**
     * Connect to chat, using the {@link #chatDataInfo} parameters.
     * Returns true if connect was successful (no active connection at the time of the call, and valid {@link #chatDataInfo}).
     * @return true if connect was successful
     */
    public synchronized boolean connect() {
        if (chatDataInfo.isValid() && client == null) {
            ChatClientFactory factory = new ChatClientFactory(chatDataInfo.server, chatDataInfo.room);
            factory.setListener(this);
            factory.setAuthData(chatDataInfo.userName, chatDataInfo.sessionId);
            factory.setDisplayName(chatDataInfo.displayName);

            client = factory.create();
            client.connect();
            return true;
        }
        return false;
    }

    @Override
    public void onLoginStateChanged(boolean loggedIn, RemoteUser user) {
        if (loggedIn) {
            chatDataInfo.displayName = user.displayName;
            chatDataInfo.userName = user.userName;
            chatDataInfo.sessionId = user.sessionId;
        }
        else {
            chatDataInfo.displayName = null;
            chatDataInfo.userName = null;
            chatDataInfo.sessionId = null;
        }
    }

    /**
     * Does nothing without a client, so the message list then survives. Unlike onDisconnected(),
     * this path posts no onChatDisconnected, and the listener is detached first so the dropped
     * client's later callbacks no longer reach this producer.
     */
    public void disconnect() {
        if (client != null) {
            client.setListener(null);
            client.disconnect();
            client = null;
            chatMessages.clear();
            chatConnected = false;
        }
    }

    /**
     * Appended only inside handler posts and shared by reference with every listener through
     * onChatMessageList.
     */
    private final List<ChatMessage> chatMessages = Lists.newArrayList();

    /**
     * onChatMessage() carries no payload; a listener reads the newest entry at the end of the list
     * it received on registration.
     */
    public static interface ChatListener {
        void onChatConnected();
        void onChatDisconnected();

        void onChatMessage();
        void onChatMessageList(List<ChatMessage> messages);
    }

    /**
     * Set by onConnected, cleared by onDisconnected and disconnect; addListener reads it to replay
     * the connected event.
     */
    private boolean chatConnected;

    @Override
    public void onConnected()
    {
        // Set on the callback thread before the post runs, so addListener sees the connection
        // before the broadcast reaches earlier listeners.
        chatConnected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for(ChatListener listener : listeners) {
                    listener.onChatConnected();
                }
            }
        });

    }

    @Override
    public void onMessage(String username, String text)
    {
        // Timestamp in milliseconds since the epoch, taken when the callback arrives rather than
        // when the handler runs it.
        final ChatMessage chatMessage = new ChatMessage(username, text, new Date().getTime());
        handler.post(new Runnable() {
            @Override
            public void run()
            {
                // Added on the handler thread, the same one listeners run on, so a listener
                // reading the list in onChatMessage() finds this message last.
                chatMessages.add(chatMessage);
                for(ChatListener listener : listeners) {
                    listener.onChatMessage();
                }

            }
        });
    }

    @Override
    public void onDirectMessage(String sender, String message)
    {

    }

    @Override
    public void onError(String description)
    {

    }

    @Override
    public void onFatalError(Exception e)
    {

    }

    @Override
    public void onDisconnected()
    {
        // This clears the flag, lets the dropped client go so that connect() can start a new one,
        // and notifies. The message list stays.
        chatConnected = false;
        client = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for(ChatListener listener : listeners) {
                    listener.onChatDisconnected();
                }
            }
        });
    }


    /**
     * Drops the text without queuing or reporting when there is no client or it is not connected.
     */
    public void sendMessage(String message) {
        if (client != null  && client.isConnected()) {
            client.sendMessage(message);
        }
    }
}
