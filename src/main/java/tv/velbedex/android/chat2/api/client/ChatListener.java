package tv.velbedex.android.chat2.api.client;

import javax.annotation.Nullable;

import tv.velbedex.android.chat2.api.message.Message;
import tv.velbedex.android.chat2.api.message.MessageList;
import tv.velbedex.android.chat2.api.message.User;
import tv.velbedex.android.chat2.api.message.UserInfo;
import tv.velbedex.android.chat2.api.message.UserList;
import tv.velbedex.android.chat2.api.message.UserNickChange;

/**
 * Receives the events of a {@link Chat}, on the executor given to the {@link ChatBuilder}.
 */
public interface ChatListener {

    enum ErrorType {
        Unauthorized,
        NickAlreadyInUse,
        GuestUserCantSpeak,
        PauseModeActive,
        SlowModeActive,
        UnhandledMessage,
        MessageDecodeFailed
    }

    void onConnected();

    /**
     * @param clean false when the connection ended on a server list error and is not retried
     */
    void onDisconnected(boolean clean);

    /**
     * Asked after a dropped or failed connection.
     *
     * @return true to connect again
     */
    boolean requestPermissionToReconnect();

    void onStatePauseMode(boolean isPauseModeActive);

    void onStateSlowMode(boolean isSlowModeActive, long slowModeRateMs);

    void onUserListChange(UserList userList);

    void onMessages(MessageList messages);

    void onMessage(Message message);

    void onMessageDelete(long messageId);

    void onMessagesClear();

    void onUserConnected(User user);

    void onUserDisconnected(User user);

    void onUserBanned(User user);

    void onUserChangeActionUnkown(User user, long actionId, long status);

    void onUserCountChange(long userCount, long guestCount);

    void onUserNickChange(UserNickChange userNickChange);

    void onUserInfo(UserInfo userInfo);

    void onError(ErrorType errorType, @Nullable Exception e);
}
