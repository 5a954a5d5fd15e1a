package tv.velbedex.android.chat2;

/**
 * Hooks through which the fragment lets its owner decide about sending and nick changes.
 */
public interface ChatLogic {
    void onChatFragmentStarted(ChatFragmentAPI chatFragment);

    void onUserNameChanged(String newname, boolean moderator);

    /**
     * @return true if the message should be sent to the server.
     */
    boolean  messageSendRequest(String msg);
}
