/*
 * Shows a chat room made of a message list, a text input with a send button, and a control for
 * editing the user's display name. It connects a ChatClient to a ChatLogic and carries out the
 * UI-state calls that ChatInputUIController makes. The host must call initialize with a client and
 * a logic. Whichever of initialize and onStart runs second registers the fragment as a listener,
 * connects the client and wires up the send actions. onStop disconnects only when the activity is
 * not just being recreated, then always drops the client and goes back to the no-op logic, so
 * every start needs a fresh initialize.
 */
package tv.velbedex.android.chat2;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Strings;

import tv.velbedex.android.chat2.analytics.NickChanged;
import tv.velbedex.android.chat2.analytics.NickDialogOrigin;
import tv.velbedex.android.chat2.analytics.NickEditStarted;
import tv.velbedex.android.chat2.analytics.NickTaken;
import tv.velbedex.android.chat2.dialog.DisplayNameFragmentDialog;
import tv.velbedex.android.chat2.dialog.ErrorDialog;
import tv.velbedex.android.chat2.dialog.ProgressDialogFragment;

/**
 * Fragment showing the chat view of the Chat2 package.
 * It sits between the chat client and the UI for sending and receiving messages.
 */
public class ChatFragment extends Fragment implements ChatClient.ChatClientListener, ChatFragmentAPI,
                                                 ChatInputUIController.ChatInputHanlder,
                                                 DisplayNameFragmentDialog.ResultListener {




    private static final Logger logger = LoggerFactory.getLogger(ChatFragment.class);

    /**
     * Creates a new {@link ChatFragment}.
     *
     * @param inverse whether the inverse (dark) layout is used
     */
    public static ChatFragment newInstance(boolean inverse) {

        // The inverse flag is passed in the arguments bundle so onCreate can read it back,
        // including after the fragment has been recreated.
        Bundle args = new Bundle();
        args.putBoolean(ISINVERSE, inverse);

        ChatFragment f = new ChatFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Starts as a no-op logic, so sendMessage refuses every message until initialize() supplies a
     * real one; uninitialize() puts the no-op logic back.
     */
    private ChatLogic logic = new DummyLogic();
    RecyclerView messagesView;
    private ChatClient chat;
    private EditText messageInput;
    private View sendButton;
    private View userDetails;
    private TextView inputError;
    private TextView errorOverlay;
    private ChatMessageAdapter adapter;
    /**
     * Mirrors whether the fragment is resumed. It is passed to every adapter built here so that a
     * replacement adapter starts in the same timestamp-updating state.
     */
    private boolean updating = false;

    private static final String ISINVERSE = "IS_INVERSE";
    /**
     * Read once in onCreate. It picks the fragment layout, the adapter style and the send button
     * tint colours.
     */
    private boolean isInInverse;



    /**
     * The last nickname the user applied. After a failed change, onChangeNickFailed uses it to
     * prefill the retry dialog.
     */
    private String userEnteredThisNick = "";

    /**
     * Lets initialize decide whether to start the chat now or leave it to onStart.
     */
    private boolean isFragmentStarted = false;




    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to the normal (light) layout when the flag is absent.
        isInInverse = getArguments().getBoolean(ISINVERSE, false);
    }

    @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(isInInverse ? R.layout.chat2_fragment_inverse : R.layout.chat2_fragment, container, false);

        messageInput = (EditText)rootView.findViewById(R.id.ve_chat_message_input);
        sendButton = rootView.findViewById(R.id.ve_chat_send_button);
        userDetails = rootView.findViewById(R.id.chat2_userdetails);
        inputError = (TextView)rootView.findViewById(R.id.ve_chat_message_input_error);
        errorOverlay = (TextView)rootView.findViewById(R.id.ve_chat_error_overlay);



        // The listener reads chat, so a click is only meaningful while a client is set. The dialog
        // opens only when the server has sent our own user info.
        userDetails.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (chat.getMyUserInfo() != null) {
                    chat.analytics.enqueue(new NickEditStarted(NickDialogOrigin.NickEditByUser));
                    showDisplayNameDialogWithNick();
                }
            }
        });

        // This is the state at view creation. Later changes come from enableUserDetails and
        // disableUserDetails.
        userDetails.setEnabled(chat != null && chat.getMyUserInfo() != null);


        // The first adapter shows an empty list until the client supplies its own array through
        // onMessageListCreated.
        LongSparseArray<ChatMessage> messages  = new LongSparseArray<>();

        adapter = new ChatMessageAdapter(getContext(), messages, false, updating);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        messagesView = (RecyclerView)rootView.findViewById(R.id.ve_chat_list);
        messagesView.setHasFixedSize(true);
        messagesView.setLayoutManager(layoutManager);
        messagesView.setAdapter(adapter);

        return rootView;
    }

    /**
     * Sends the typed message if the chat logic allows it, then scrolls to the last message.
     */
    void sendMessage() {
        // Empty input is ignored. Otherwise the logic decides, and the no-op logic refuses every
        // message.
        String msg = messageInput.getText().toString();
        if (!Strings.isNullOrEmpty(msg) && logic.messageSendRequest(msg)) {
            // The input is cleared before the send, so the typed text is gone even though the
            // client receives a copy in msg.
            messageInput.getText().clear();
            chat.sendMessage(msg);
            messagesView.scrollToPosition(adapter.getItemCount()-1);
        }
    }

    @Override public void onStart() {
        super.onStart();

        // If no client has been set yet, starting is deferred to initialize, because
        // isFragmentStarted is still set below.
        if(chat != null) {
            startFragment();
        } else {
            logger.warn("Chat is null at ChatFragment OnStart() !!!!");
        }

        isFragmentStarted = true;
    }

    /**
     * Sets the chat client and logic; starts the chat right away if the fragment is already started.
     */
    public void initialize(ChatClient chat, ChatLogic logic) {
        // Both are replaced together. startFragment needs chat to be non-null and hands this logic
        // the fragment API.
        this.chat = chat;
        this.logic = logic;

        if(isFragmentStarted) {
            startFragment();
        }
    }

    @Override public void onStop() {
        super.onStop();

        // A configuration change keeps the connection, but the client is still released by
        // uninitialize, so the host has to initialize again after recreation.
        if(chat != null && isGoingToBackground()) {
            chat.disconnect();
        }

        uninitialize();

        isFragmentStarted = false;
    }

    /**
     * True unless the activity is only being recreated for a configuration change.
     */
    boolean isGoingToBackground() {
        // Requires the fragment to still be attached, because getActivity is dereferenced.
        return !this.getActivity().isChangingConfigurations();
    }

    /**
     * Stops the client and resets listener
     */
    public void uninitialize() {
        // Removing the listener first stops client callbacks from reaching a fragment that no
        // longer holds a client.
        if (chat != null) {
            chat.removeListener(this);
            chat.uninitialize();
        }
        chat = null;
        logic = new DummyLogic();
    }


    /**
     * Connects the chat client and wires up the message input and send button.
     */
    private void startFragment() {
        // The listener is registered before connect so that callbacks fired while connecting are
        // not missed.
        chat.addListener(this);
        chat.initialize(this);
        chat.connect();

        // Both the keyboard's Send action and the button go through sendMessage, so the same logic
        // check applies to each.
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Other IME actions return false and fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    sendMessage();
                    handled = true;
                }
                return handled;
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                sendMessage();
            }
        });

        // Runs last, so the logic sees a connected client and working input.
        logic.onChatFragmentStarted(this);
    }



    /**
     * Milliseconds.
     */
    private static final long MINIMUM_PROGRESSDIALOG_UPTIME = 500;

    /**
     * Created with no arguments, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    final Handler progressDialogHandler = new Handler();
    /**
     * Zero means the progress dialog has not been shown yet. The value is a wall-clock time in
     * milliseconds.
     */
    private long progressDialogCreatedTime = 0l;

    private void showProgressDialogFragment() {
        progressDialogCreatedTime = System.currentTimeMillis();

        ProgressDialogFragment.showDialog(getFragmentManager());
    }

    /**
     * Closes the progress dialog, keeping it visible for at least
     * MINIMUM_PROGRESSDIALOG_UPTIME milliseconds after it appeared.
     */
    public void closeProgressDialogFragmentDelayed() {
        // Zero means no show was ever recorded, so there is no minimum time left to honour.
        if(progressDialogCreatedTime == 0) {
            closeProgressDialogFragment();
        }

        long delta = System.currentTimeMillis() - progressDialogCreatedTime;

        // Example: the dialog is shown at t=1000 and closing is requested at t=1200, so delta is
        // 200, which is not above 500, and the close is posted 300 ms later. A delta of 700 closes
        // at once.
        if (delta  > MINIMUM_PROGRESSDIALOG_UPTIME) {
            closeProgressDialogFragment();
        } else {
            progressDialogHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeProgressDialogFragment();
                }
            }, MINIMUM_PROGRESSDIALOG_UPTIME - delta);
        }
    }

    /**
     * Closes the progress dialog. Does nothing when the fragment manager is already gone.
     */
    private void closeProgressDialogFragment() {
        // A posted close can run after the fragment has been detached, when getFragmentManager
        // returns null.
        if (getFragmentManager() != null) {
            ProgressDialogFragment progressDialog = (ProgressDialogFragment)getFragmentManager().findFragmentByTag(ProgressDialogFragment.class.getSimpleName());
            if (progressDialog != null) {
                logger.info("close progress dialog");
                // The dialog is dismissed, then hidden and removed in its own transaction, so no
                // fragment stays registered under the tag.
                progressDialog.dismiss();
                getFragmentManager().beginTransaction().hide(progressDialog).remove(progressDialog).commit();
            }
        }
    }

    @Override public void showDisplayNameDialog() {
        // The analytics origin records that the logic asked for a name before the first message,
        // as opposed to a tap on user details.
        chat.analytics.enqueue(new NickEditStarted(NickDialogOrigin.FirstMessage));
        showDisplayNameDialogWithNick();
    }

    private void showDisplayNameDialogWithNick() {
        // The dialog is prefilled with the current nick, or empty when no client or user info is
        // known yet.
        String nick = (chat != null && chat.getMyUserInfo() != null) ? chat.getMyUserInfo().getNick() : "";

        DisplayNameFragmentDialog.showDialog(getFragmentManager(), nick, this, null);
    }


    @Override public void requestNickName(String newNick) {
        // Unlike onApply, this path records the nick for a retry but shows no progress dialog.
        chat.setDisplayName(newNick);

        this.userEnteredThisNick = newNick;
    }




    /**
     * Updates the input field hint with the number of other users.
     *
     * @param users the number of people in the chat
     */
    @Override public void updateUserCount(long users) {
        if(messageInput != null && messageInput.getVisibility() == View.VISIBLE) {
            // Example: 5 users gives a hint showing 4. Counts of 1 or 2 use the alone hint.
            if (users<3) {
               messageInput.setHint(R.string.chat2_edittext_hint_alone);
            } else {
                String usersAsString = Long.toString(users-1); //-1, it will not count myself
                messageInput.setHint(getContext().getString(R.string.chat2_edittext_hint, usersAsString));
            }
        }
    }

    /**
     * This interface implementation is for the callbacks of the ChatClient.
     */
    @Override
    public void onChatConnected() {
        // The adapter reads the client's array directly, so a refresh is enough to show the
        // current contents.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMessageListCreated(LongSparseArray<ChatMessage> messages) {
        // The adapter is rebuilt around the client's array with the real inverse setting and the
        // current updating state.
        adapter = new ChatMessageAdapter(getContext(), messages, isInInverse, updating);
        messagesView.setAdapter(adapter);
    }

    @Override
    public void onChatMessage(int position) {
        // The position argument counts from the end. Example: with 50 items and position 3,
        // scrollPosition is 47, so the list scrolls to item 49 only if item 46 is laid out on
        // screen.
        adapter.notifyDataSetChanged();
        // scroll to the newest message only if the message above the new ones is visible
        int scrollPosition = adapter.getItemCount() - position;
        // A value of zero or less scrolls unconditionally.
        if(messagesView.getLayoutManager().findViewByPosition(scrollPosition-1) != null || scrollPosition <= 0) {
            // Posting lets the layout pass triggered by the refresh run before scrolling.
            messagesView.post(new Runnable() {
                public void run() {
                    messagesView.scrollToPosition(adapter.getItemCount() - 1);
                }
            });
        }
    }

    @Override
    public void onChatMessageDeleted(long id) {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onChatMessagesCleared() {
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onChangeNick(final String fromUserId, final String fromNick) {
        // Only update this if it is our own userId
        String myId = chat.getMyUserInfo() != null ? chat.getMyUserInfo().getUserId() : null;
        // Nick changes by other users are ignored, as is any change made before our own user info
        // is known.
        if (!Strings.isNullOrEmpty(myId) && fromUserId.equals(myId)) {
            chat.analytics.enqueue(new NickChanged());

            logic.onUserNameChanged(fromNick, false);
            // The delayed close keeps the progress dialog shown by onApply on screen for at least
            // the minimum uptime.
            closeProgressDialogFragmentDelayed();
        }
    }

    /**
     * Called when a user connects; updates our own name when it is our userId.
     *
     * @param userId the userId of the user that connected
     * @param nick   the user's nickname
     */
    @Override public void onUserConnect(String userId, String nick) {

        // Callbacks that arrive before our own user info is known are ignored.
        if(chat.getMyUserInfo() != null) {
            String myId = chat.getMyUserInfo().getUserId();
            if (!Strings.isNullOrEmpty(myId) && userId.equals(myId)) {
                logic.onUserNameChanged(nick, false);
                // Closes at once, without the minimum uptime that onChangeNick applies.
                closeProgressDialogFragment();
            }
        }

    }

    @Override
    public void onUserDisConnect(final String userId, final String nick) {

    }

    @Override public void onUserInfo(String userId, String nick, boolean isModerator, boolean isVerified, boolean mobile) {
        // Forwards every user-info callback without comparing the id against our own.
        logic.onUserNameChanged(nick, isModerator);
    }

    /**
     * This callback is called if there is an error
     * on an attempt to change a user's nickname. This
     * happens most often when the nickname is
     * already in use in the current scope.
     */
    @Override public void onChangeNickFailed() {


        // NickTaken is logged only when there is user info or a nick the user typed.
        // NickEditStarted below is logged in every case.
        if (chat.getMyUserInfo() != null || !Strings.isNullOrEmpty(userEnteredThisNick)) {
            chat.analytics.enqueue(new NickTaken());
        }



        chat.analytics.enqueue(new NickEditStarted(NickDialogOrigin.PreferredNickTaken));


        // The progress dialog is closed at once so the retry dialog is not covered.
        closeProgressDialogFragment();


        // The retry dialog is prefilled with the rejected name and shows the already-in-use
        // message.
        DisplayNameFragmentDialog.showDialog(getFragmentManager(), userEnteredThisNick, this, getString(R.string.chat2_nick_already_in_use));


    }


    /**
     * No-op logic used until a real one is supplied through initialize().
     */
    public class DummyLogic implements ChatLogic {
        @Override
        public void onChatFragmentStarted(ChatFragmentAPI chatFragmentAPI) {
        }

        @Override
        public void onUserNameChanged(String newname, boolean moderator) {
        }

        @Override
        public boolean messageSendRequest(String msg) {
            // Refusing every message means nothing is sent while no real logic is set.
            return false;
        }
    }

    @Override public void onApply(String newName) {
        // Stored before the connection check, so a later failure callback can prefill this name.
        userEnteredThisNick = newName;
        if (!chat.isConnectionLost()) {
            chat.setDisplayName(newName);
            showProgressDialogFragment();
        } else {
            // When the connection is lost, only an error dialog is shown; no name request or
            // progress dialog follows.
            ErrorDialog.showDialog(getFragmentManager(), R.string.chat2_offline_error_dialog_content, R.string.chat2_offline_error_dialog_title);
        }
    }

    @Override public void onCancel() {
    }


    @Override public void onResume() {
        super.onResume();
        // Relies on onCreateView having created the adapter first.
        setUpdating(true);
    }

    @Override public void onPause() {
        super.onPause();
        setUpdating(false);
    }

    private void setUpdating(boolean updating) {
        this.updating = updating;
        // The adapter refreshes its rows, so visible timestamps pick up the new state.
        adapter.setUpdating(updating);
    }

    @Override public void setUIState(ChatInputUIController.UIState uiState) {
        // In NORMAL the input and send button are live. ERROR hides the input and shows the inline
        // error. ERROR_OVERLAY also shows the overlay.
        switch(uiState) {
        case NORMAL:
            showInputField();
            enableSendButton();
            hideInputError();
            hideErrorOverlay();
            break;
        case ERROR:
            hideInputField();
            showInputError();
            hideErrorOverlay();
            disableSendButton();
            break;
        case ERROR_OVERLAY:
            hideInputField();
            showInputError();
            showErrorOverlay();
            disableSendButton();
            break;
        }
    }

    @Override public void enableUserDetails() {
        userDetails.setEnabled(true);
    }

    @Override public void disableUserDetails() {
        userDetails.setEnabled(false);
    }

    private void showInputField() {
        messageInput.setEnabled(true);
        messageInput.setVisibility(View.VISIBLE);
    }

    private void hideInputField() {
        messageInput.setEnabled(false);
        messageInput.setVisibility(View.GONE);
    }

    private void enableSendButton() {
        sendButton.setEnabled(true);
        // Requires the send view to be an AppCompatImageButton in both layouts. The tint colour
        // depends on inverse mode.
        DrawableCompat.setTint(((AppCompatImageButton)sendButton).getDrawable(), getContext().getResources().getColor(isInInverse? R.color.ht_color_white : R.color.ht_color_product_pro));
    }

    private void disableSendButton() {
        DrawableCompat.setTint(((AppCompatImageButton)sendButton).getDrawable(), getContext().getResources().getColor(isInInverse? R.color.ht_color_white_30 : R.color.ht_color_grey2));
        sendButton.setEnabled(false);
    }

    private void showInputError() {
        inputError.setVisibility(View.VISIBLE);
    }

    private void hideInputError() {
        inputError.setVisibility(View.GONE);
    }

    private void showErrorOverlay() {
        errorOverlay.setVisibility(View.VISIBLE);
    }

    private void hideErrorOverlay() {
        errorOverlay.setVisibility(View.GONE);
    }

    @Override public void setError(int resourceId) {
        // Both views get the same text, so whichever one setUIState has made visible shows the
        // message.
        inputError.setText(resourceId);
        errorOverlay.setText(resourceId);
    }

    @Override public void setError(String message) {
        inputError.setText(message);
        errorOverlay.setText(message);
    }

}
