/*
 * Chat2 logic that manages the user's nickname and whether messages may be sent. When the chat
 * reports a guest name, it asks the chat fragment to switch to the stored preferred nick, or the
 * login display name if none is stored; when it reports a non-guest name, it stores that name as
 * the new preferred nick. Sends are refused while the user is a guest, and a display-name dialog
 * is shown unless a nick request is still pending. onChatFragmentStarted must run before the other
 * callbacks, which call the fragment.
 */
package tv.velbedex.chat2;

import android.content.SharedPreferences;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Strings;

import tv.velbedex.android.chat2.ChatFragmentAPI;
import tv.velbedex.android.chat2.ChatLogic;

public class VEChatLogic implements ChatLogic {
    private static final Logger logger = LoggerFactory.getLogger(VEChatLogic.class);
    private ChatFragmentAPI chatFragment;
    /**
     * Starts as guest, so every send is refused until a name change reports guest=false.
     */
    private boolean isGuest = true;
    private boolean nickRequestInProgress = false;

    private final SharedPreferences sharedPreferences;

    static final String PREFERRED_NICK_KEY = "Chat2ClientPreferredNickName";

    @Nullable
    private final String velbedexDisplayName;

    public VEChatLogic(final SharedPreferences sharedPreferences, @Nullable final String velbedexDisplayName) {
        this.sharedPreferences = sharedPreferences;
        this.velbedexDisplayName = velbedexDisplayName;
    }

    @Override
    public void onChatFragmentStarted(final ChatFragmentAPI fragment) {
        chatFragment = fragment;
    }

    @Override
    public void onUserNameChanged(final String userName, final boolean guest) {
        isGuest = guest;
        // Cleared on each name change, so a finished nick request no longer holds back the dialog.
        nickRequestInProgress = false;
        if (guest) {
            final String preferredNick = loadPreferredNick();
            // An empty or null result, meaning no stored nick and no display name, makes no
            // request, so the next send opens the dialog.
            if (!Strings.isNullOrEmpty(preferredNick)) {
                chatFragment.requestNickName(preferredNick);
                nickRequestInProgress = true;
            }
        } else {
            savePreferredNick(userName);
        }
    }

    private void savePreferredNick(final String userName) {
        final SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREFERRED_NICK_KEY, userName);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private String loadPreferredNick() {
        // The display name is only the default: with nothing stored and display name "X", this
        // gives "X", but any stored nick wins over it.
        return sharedPreferences.getString(PREFERRED_NICK_KEY, velbedexDisplayName);
    }

    @Override
    public boolean messageSendRequest(final String message) {
        // Guests get false even when the dialog is shown; the message is not sent and the fragment
        // has to resend after the name changes.
        final boolean result = !isGuest;
        if (isGuest && !nickRequestInProgress) {
            chatFragment.showDisplayNameDialog();
        }
        return result;
    }
}
