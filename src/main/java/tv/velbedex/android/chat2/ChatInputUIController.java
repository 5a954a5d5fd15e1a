/*
 * Decides which input state the chat UI shows from connection, ban, user-info, nick-change, pause
 * and slow-mode flags. Each setter updates its flag and calls handleModes, which checks the
 * conditions in priority order and drives the registered handler. Moderators are exempt from pause
 * and slow mode. While slow mode restricts input, the SlowModeController callbacks take over the
 * UI state and the countdown text. Slow-mode timestamps are kept as a string in private
 * SharedPreferences.
 */
package tv.velbedex.android.chat2;

import android.content.Context;
import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.chat2.api.message.UserInfo;

/**
 * A controller object for the chat UI input to make decisions about various input modes centrally
 *
 * It is responsible for checking if slow mode or pause mode is on or the user is banned. It also checks
 * if there is any connection available
 */
public class ChatInputUIController implements SlowModeController.SlowModeCallback {

    private static final Logger logger = LoggerFactory.getLogger(ChatInputUIController.class);

    /*
       Set once the user's info has been received.
     */
    private boolean hasUserInfo;
    /*
      Set when the connection is lost, cleared when the user info arrives again.
     */
    private boolean connectionLost = false;

    /**
     * Built in the constructor with this controller as its callback and preferences-backed
     * persistence.
     */
    private final SlowModeController slowModeController;
    private boolean userBanned;
    private boolean isInPauseMode = false;

    /**
     * A default handler that setInputHandler replaces.
     */
    private ChatInputHanlder inputHanlder = new DummyInputHandler();
    private boolean nickChangeInProgress = false;

    private final Context context;

    /**
     * updateInterval is passed unchanged to the slow-mode controller.
     */
    public ChatInputUIController(Context context, long updateInterval) {
        this.context = context;
        slowModeController = new SlowModeController(new SlowmodePersistenceImpl(context), updateInterval, this);
    }

    public void setInputHandler(ChatInputHanlder handler) {
        this.inputHanlder = handler;
        // Re-evaluating at once pushes the current state to the new handler.
        handleModes();
    }

    public void stop() {
        slowModeController.stopSlowModeCounter();
    }

    /**
     * Passes the moderator flag along with the sent-message notice.
     */
    public void messageSent() {
        slowModeController.messageSent(isModerator);
    }

    public void setConnectionLost() {
        connectionLost = true;
        handleModes();
    }

    public void setUserBanned() {
        userBanned = true;
        handleModes();
    }

    private boolean isModerator = false;

    /**
     * Receiving user info clears the lost-connection and banned flags and marks the user info as
     * known.
     */
    public void userInfoReceived(UserInfo userInfo) {
        connectionLost = false;
        userBanned = false;
        hasUserInfo = true;
        isModerator = userInfo.isModerator();

        handleModes();
    }

    public void onPauseModeChanged(boolean isPausedMode) {
        this.isInPauseMode = isPausedMode;

        handleModes();
    }

    public void onSlowModeChanged(boolean isSlowModeActive, long slowModeInterval) {
        slowModeController.onSlowModeChanged(isSlowModeActive, slowModeInterval);

        handleModes();
    }

    public void onNickChangeInProgress(boolean isInProgress) {
        this.nickChangeInProgress = isInProgress;
        handleModes();
    }

    /**
     * Order of precedence: banned, then connection lost, then no user info, then nick change in
     * progress, then pause and slow mode for non-moderators, and otherwise normal input.
     */
    private void handleModes() {
        boolean isSlowModeRestrictionActive = slowModeController.isSlowModeRestrictionActive();

        // A ban wins over every other state. It stops the countdown and uses the overlay state.
        if(userBanned) {
            slowModeController.stopSlowModeCounter();
            inputHanlder.setError(R.string.chat2_banned_message);
            inputHanlder.setUIState(UIState.ERROR_OVERLAY);
            inputHanlder.disableUserDetails();
        } else if(connectionLost) {
            // Stops the countdown so its text does not compete with the offline message.
            slowModeController.stopSlowModeCounter();
            inputHanlder.setUIState(UIState.ERROR);
            inputHanlder.disableUserDetails();
            inputHanlder.setError(R.string.chat2_msg_input_no_net);
        } else if(!hasUserInfo) {
            // Input stays blocked until userInfoReceived runs. No error text is set here.
            inputHanlder.setUIState(UIState.ERROR);
            inputHanlder.disableUserDetails();
        } else if(nickChangeInProgress) {
            // Input and user details stay locked while a nick change is pending.
            inputHanlder.setUIState(UIState.ERROR);
            inputHanlder.disableUserDetails();
        } else {
            inputHanlder.enableUserDetails();
            // Pause mode beats slow mode, and the slow-mode countdown is stopped while paused.
            if(!isModerator && isInPauseMode) {
                if(isSlowModeRestrictionActive) {
                    slowModeController.stopSlowModeCounter();
                }
                inputHanlder.setUIState(UIState.ERROR);
                inputHanlder.setError(R.string.chat2_paused_mode_hint);
            } else if(!isModerator && isSlowModeRestrictionActive) {
                // The UI state is not set here; slowModeStarted, slowModeUpdate and slowModeEnded
                // drive it instead.
                slowModeController.startSlowModeCounter();
            } else {
                inputHanlder.setUIState(UIState.NORMAL);
            }
        }
    }

    /**
     * NORMAL enables input. ERROR hides input and shows the inline error. ERROR_OVERLAY also
     * covers the chat with the error.
     */
    enum UIState {
        NORMAL, ERROR, ERROR_OVERLAY
    }

    public interface ChatInputHanlder {
        void setUIState(UIState uiState);
        void enableUserDetails();
        void disableUserDetails();
        void setError(int resourceId);
        void setError(String message);
    }

    @Override public void slowModeStarted() {
        inputHanlder.setUIState(UIState.ERROR);
        // Clears the text until slowModeUpdate supplies the countdown.
        inputHanlder.setError("");
    }

    @Override public void slowModeEnded() {
        inputHanlder.setUIState(UIState.NORMAL);
        inputHanlder.setError("");
    }

    @Override public void slowModeUpdate(long remainingSeconds) {
        // The remaining seconds are formatted into the slow-mode hint, for example 12 for twelve
        // seconds left.
        String error = context.getString(R.string.chat2_slow_mode_hint, remainingSeconds);
        inputHanlder.setError(error);
    }


    /**
     * Non-static, so each instance holds a reference to the enclosing controller.
     */
    class SlowmodePersistenceImpl extends Chat2Persistance implements SlowModeController.SlowmodePersistence {

        private static final String PREFERENCES_TIMESTAMP_TAG = "tv.velbedex.android.chat2.timestamps";
        private final SharedPreferences prefs;

        SlowmodePersistenceImpl(Context context) {
            // A private preferences file named after the package.
            prefs = context.getSharedPreferences("tv.velbedex.android.chat2", Context.MODE_PRIVATE);
        }

        @Override public void write(String timestamps) {
            // apply writes asynchronously, so a read straight after a write sees the in-memory
            // value.
            prefs.edit().putString(PREFERENCES_TIMESTAMP_TAG, timestamps).apply();
        }

        @Override public String read() {
            // Returns an empty string when nothing has been stored yet.
            return prefs.getString(PREFERENCES_TIMESTAMP_TAG, "");
        }
    }
}
