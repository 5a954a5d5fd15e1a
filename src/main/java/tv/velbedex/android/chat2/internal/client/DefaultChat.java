/*
 * Connects one chat room to a ChatListener. Outgoing requests go straight to the SocketAdapter,
 * and inbound adapter events are turned into listener callbacks. Connecting first asks
 * ServerUrlManager to pick a server URL; the socket then connects with that URL, the room and
 * hashLockObject. After a disconnect or a connection error, the manager is told the URL failed and
 * the listener is asked whether to reconnect, which starts URL selection again. connect() clears
 * the disconnectedManually flag and disconnect() sets it; the flag controls that reconnect path.
 */
package tv.velbedex.android.chat2.internal.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.chat2.api.client.Chat;
import tv.velbedex.android.chat2.api.client.ChatListener;
import tv.velbedex.android.chat2.api.message.InboundMessage;
import tv.velbedex.android.chat2.api.message.Message;
import tv.velbedex.android.chat2.api.message.MessageDelete;
import tv.velbedex.android.chat2.api.message.MessageList;
import tv.velbedex.android.chat2.api.message.MessagesClear;
import tv.velbedex.android.chat2.api.message.StateChange;
import tv.velbedex.android.chat2.api.message.User;
import tv.velbedex.android.chat2.api.message.UserCounterUpdate;
import tv.velbedex.android.chat2.api.message.UserInfo;
import tv.velbedex.android.chat2.api.message.UserList;
import tv.velbedex.android.chat2.api.message.UserListItem;
import tv.velbedex.android.chat2.api.message.UserNickChange;
import tv.velbedex.android.chat2.internal.core.SocketAdapter;
import tv.velbedex.android.chat2.internal.core.SocketAdapterListener;
import tv.velbedex.android.chat2.internal.message.inbound.ErrorMessage;
import tv.velbedex.android.chat2.internal.message.inbound.Messages;
import tv.velbedex.android.chat2.internal.message.inbound.UserConnect;
import tv.velbedex.android.chat2.internal.message.inbound.Users;
import tv.velbedex.android.chat2.internal.rest.data.ServerUrlManager;

/**
 * The constructor makes this object the adapter's listener. setListener replaces the previous
 * listener, so a later DefaultChat built on the same adapter would get its events instead.
 */
public class DefaultChat implements Chat, SocketAdapterListener {
    private static final Logger logger = LoggerFactory.getLogger(DefaultChat.class);

    // Error codes of the chat server's error messages
    private static final int ERROR_UNAUTHORIZED = 401;
    private static final int ERROR_NICK_ALREADY_IN_USE = 402;
    private static final int ERROR_GUEST_CANT_SPEAK = 406;
    private static final int ERROR_PAUSE_MODE_ACTIVE = 460;
    private static final int ERROR_SLOW_MODE_ACTIVE = 461;

    /**
     * Passed unchanged to the socket connect call together with room, and one of the four fields
     * that define equality.
     */
    private final String hashLockObject;
    private final String room;
    private final ChatListener listener;
    private final SocketAdapter socketAdapter;
    /**
     * Picks server URLs, and is told about failures through urlFailed and about shutdowns through
     * abort.
     */
    private ServerUrlManager serverUrlManager;

    /**
     * True after disconnect() until the next connect(). While it is set, onDisconnected does
     * nothing beyond notifying the listener, and onConnectionError does not reconnect.
     */
    private boolean disconnectedManually;

    public DefaultChat(String hashLockObject, ServerUrlManager serverUrlManager,
                       String room, ChatListener listener, SocketAdapter socketAdapter) {
        this.hashLockObject = hashLockObject;
        this.room = room;
        this.listener = listener;
        this.serverUrlManager = serverUrlManager;
        this.socketAdapter = socketAdapter;
        // Registered here because every adapter callback verifies that a listener is present
        // before it dispatches.
        this.socketAdapter.setListener(this);
    }

    @Override
    public void connect() {
        // Cleared before connecting, so an earlier disconnect() no longer blocks automatic
        // reconnects.
        disconnectedManually = false;
        internalConnect();
    }

    @Override
    public void disconnect() {
        socketAdapter.disconnect();
        // onDisconnected reads this flag. The adapter delivers that callback through its executor,
        // not from inside this call.
        disconnectedManually = true;
        // The URL manager is also aborted here, as the fatal branch of onConnectionError does.
        serverUrlManager.abort();
    }

    @Override
    public void sendMessage(String text) {
        // Each outgoing request passes straight to the adapter, which encodes and sends it.
        // Nothing here checks connection state.
        socketAdapter.sendMessage(text);
    }

    @Override
    public void requestLastMessages() {
        socketAdapter.requestLastMessages();
    }

    public void requestUsers() {
        socketAdapter.requestUsers();
    }

    @Override
    public void requestChangeNick(String nick) {
        socketAdapter.requestChangeNick(nick);
    }

    @Override
    public void requestMessageDelete(long msgId) {
        socketAdapter.requestMessageDelete(msgId);
    }

    @Override
    public void requestMessagesClear() {
        socketAdapter.requestMessagesClear();
    }

    @Override
    public void requestPauseMode(boolean enabled) {
        socketAdapter.requestPauseMode(enabled);
    }

    @Override
    public void requestSlowMode(boolean enabled, long delay) {
        socketAdapter.requestSlowMode(enabled, delay);
    }

    @Override
    public void onConnected() {
        listener.onConnected();
    }

    /**
     * Dispatches on runtime type through an instanceof chain, so a message matching several checks
     * takes the first branch. Any type no branch matches is reported to the listener as
     * UnhandledMessage.
     */
    @Override
    public void onMessage(InboundMessage message) {
        if (message instanceof ErrorMessage) {
            // Each known code maps to an ErrorType and returns; for example, 402 gives
            // NickAlreadyInUse. Any other code falls out of the switch and is only logged, with no
            // listener call.
            switch (((ErrorMessage) message).getCode()) {
                case ERROR_UNAUTHORIZED:
                    listener.onError(ChatListener.ErrorType.Unauthorized, null);
                    return;
                case ERROR_NICK_ALREADY_IN_USE:
                    listener.onError(ChatListener.ErrorType.NickAlreadyInUse, null);
                    return;
                case ERROR_GUEST_CANT_SPEAK:
                    listener.onError(ChatListener.ErrorType.GuestUserCantSpeak, null);
                    return;
                case ERROR_PAUSE_MODE_ACTIVE:
                    listener.onError(ChatListener.ErrorType.PauseModeActive, null);
                    return;
                case ERROR_SLOW_MODE_ACTIVE:
                    listener.onError(ChatListener.ErrorType.SlowModeActive, null);
                    return;
                default: // no-op
            }
            logger.error("onMessage: Unhandled error: {}, {}", ((ErrorMessage) message).getCode(), ((ErrorMessage) message).getMessage());
        } else if (message instanceof Users) {
            // Each item is copied into a new UserList, so the listener gets new objects, not the
            // decoded ones.
            UserList users = new UserList();

            for (UserListItem listItem : ((Users) message).getUsers()) {
                users.add(new UserListItem(listItem.getUserId(), listItem.getNick(), listItem.isModerator(), listItem.getLastSeen()));
            }

            // The list is delivered before the counts; both come from the same Users message.
            listener.onUserListChange(users);
            listener.onUserCountChange(((Users) message).getUsersNum(), ((Users) message).getGuestsNum());
        } else if (message instanceof Messages) {
            Messages messages = (Messages) message;
            MessageList messagesAnswer = new MessageList();

            // Each message is rebuilt with a new User, keeping id, text, date and the user's id,
            // moderator flag and nick.
            for (Message msg : messages) {
                User user = new User(msg.getUser().getUserId(), msg.getUser().isModerator(), msg.getUser().getNick());
                final Message publicMessage = new Message(msg.getId(), msg.getText(), user, msg.getDate());
                messagesAnswer.add(publicMessage);
            }

            listener.onMessages(messagesAnswer);
        } else if (message instanceof Message) {
            Message msg = (Message) message;

            User user = new User(msg.getUser().getUserId(), msg.getUser().isModerator(), msg.getUser().getNick());

            Message publicMessage = new Message(msg.getId(), msg.getText(), user, msg.getDate());
            listener.onMessage(publicMessage);
        } else if (message instanceof UserConnect) {
            UserConnect connect = (UserConnect) message;
            User user = connect.getUser();

            // connect, disconnect and banned each pass a copied User. unknown passes the decoded
            // user itself along with both counts.
            switch (connect.getAction()) {
                case connect:
                    listener.onUserConnected(new User(user.getUserId(), user.isModerator(), user.getNick()));
                    break;
                case disconnect:
                    listener.onUserDisconnected(new User(user.getUserId(), user.isModerator(), user.getNick()));
                    break;
                case banned:
                    listener.onUserBanned(new User(user.getUserId(), user.isModerator(), user.getNick()));
                    break;
                case unknown:
                    listener.onUserChangeActionUnkown(user, connect.getUsersNum(), connect.getGuestsNum());
                    break;
                default: // no-op
            }
            // Runs after every action, including unknown, so for unknown the listener gets the
            // counts twice.
            listener.onUserCountChange(connect.getUsersNum(), connect.getGuestsNum());
        } else if (message instanceof UserNickChange) {
            UserNickChange changeNickAnswer = (UserNickChange) message;

            // Rebuilt from the user id and nick only.
            UserNickChange event = new UserNickChange(changeNickAnswer.getUserId(), changeNickAnswer.getNick());
            listener.onUserNickChange(event);

        } else if (message instanceof UserInfo) {
            UserInfo info = (UserInfo) message;
            // Copied field by field into a new UserInfo before it is delivered.
            UserInfo ui = new UserInfo(info.getUserId(), info.getNick(), info.isGuest(), info.isSecure(), info.isModerator());

            listener.onUserInfo(ui);
        } else if (message instanceof MessageDelete) {
            MessageDelete deleteMessageAnswer = (MessageDelete) message;
            listener.onMessageDelete(deleteMessageAnswer.getMsgId());
        } else if (message instanceof MessagesClear) {
            listener.onMessagesClear();
        } else if (message instanceof StateChange) {
            StateChange stateChange = (StateChange) message;

            // Only the pauseChat and slowChat types are dispatched, and slow mode also passes its
            // delay. Any other type is ignored.
            if ("pauseChat".equals(stateChange.getType())) {
                listener.onStatePauseMode(stateChange.getEnabled());
            } else if ("slowChat".equals(stateChange.getType())) {
                listener.onStateSlowMode(stateChange.getEnabled(), stateChange.getSlowModeDelay());
            }
        } else if (message instanceof UserCounterUpdate) {
            UserCounterUpdate userCounterUpdate = (UserCounterUpdate) message;
            // getQuestsNum fills the argument position that getGuestsNum fills in the other
            // branches.
            listener.onUserCountChange(userCounterUpdate.getUsersNum(), userCounterUpdate.getQuestsNum());
        } else {
            // UNHANDLED
            listener.onError(ChatListener.ErrorType.UnhandledMessage, null);
        }
    }

    /**
     * Always reports the disconnect first, with true; the fatal branch of onConnectionError passes
     * false. Unless disconnect() was called, the current URL is marked failed, and a reconnect
     * happens only if the listener allows it.
     */
    @Override
    public void onDisconnected() {
        listener.onDisconnected(true);
        if (!disconnectedManually) {
            serverUrlManager.urlFailed();
            if (listener.requestPermissionToReconnect()) {
                internalConnect();
            }
        }
    }

    @Override
    public void onMessageDecodeError(Exception error) {
        listener.onError(ChatListener.ErrorType.MessageDecodeFailed, error);
    }

    @Override
    public void onConnectionError(Exception error) {
        // ServerProviderFatalError and ServerResponseFail end the session: the listener gets
        // onDisconnected(false), the manager is aborted and no reconnect is tried. The URL
        // request's onError also routes these two types here.
        if (error instanceof ServerUrlManager.ServerProviderFatalError ||
                error instanceof ServerUrlManager.ServerResponseFail) {
            listener.onDisconnected(false);
            serverUrlManager.abort();
        } else {
            // Unlike onDisconnected, this calls urlFailed even after a manual disconnect; only the
            // reconnect is skipped.
            serverUrlManager.urlFailed();
            if (!disconnectedManually && listener.requestPermissionToReconnect()) {
                internalConnect();
            }
        }
    }

    /**
     * Resets the manager before each request, then connects asynchronously once a URL is chosen.
     * On a URL error, ServerResponseFail and ServerProviderFatalError go to onConnectionError.
     * ServerResponseError returns with no callback, and other exception types lead to no action
     * either.
     */
    private void internalConnect() {
        serverUrlManager.reset();
        serverUrlManager.requestUrl(new ServerUrlManager.UrlSelectListener() {
            @Override
            public void onUrlSelected(String url) {
                // room and hashLockObject are the constructor's values. The adapter installs its
                // socket listener before it opens the connection.
                socketAdapter.connect(url, room, hashLockObject);
            }

            @Override
            public void onError(Exception e) {
                if (e instanceof ServerUrlManager.ServerResponseFail) {
                    onConnectionError(e);
                    return;
                } else if (e instanceof ServerUrlManager.ServerResponseError) {
                    return;
                } else if (e instanceof ServerUrlManager.ServerProviderFatalError) {
                    onConnectionError(e);
                    return;
                }
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DefaultChat chat = (DefaultChat) o;

        return this.hashLockObject.equals(chat.hashLockObject) &&
                this.room.equals(chat.room) &&
                this.listener.equals(chat.listener) &&
                this.socketAdapter.equals(chat.socketAdapter);

    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, with the usual multiplier of 31, so
        // equal chats hash alike.
        int result = hashLockObject.hashCode();
        result = 31 * result + room.hashCode();
        result = 31 * result + listener.hashCode();
        result = 31 * result + socketAdapter.hashCode();

        return result;
    }
}
