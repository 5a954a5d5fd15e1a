/*
 * Android fragment that shows the chat for one session. It gets a ChatProducer for the session
 * uuid in onCreate, builds the input, send button and message list in onCreateView, connects in
 * onViewCreated, and listens to the producer only between onStart and onStop. A full message list
 * from the producer replaces the adapter, and a single new message refreshes the list and scrolls
 * to its end. Connect and disconnect callbacks toggle whether the input can take focus. While the
 * fragment is started, a runnable redraws every row once a minute so the time labels are
 * re-rendered.
 */
package tv.velbedex.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import javax.annotation.Nullable;

import quince.Lists;
import quince.Preconditions;
import quince.Strings;

import tv.velbedex.common.ColorTool;
import tv.velbedex.common.view.AbstractSimpleTextWatcher;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class ChatFragment extends Fragment implements ChatProducer.ChatListener {

    /**
     * Argument keys under which newInstance stores the session uuid and the inverse flag.
     */
    private static final String SESSION_UUID = "PropStoreSessionUuid";
    private static final String ISINVERSE = "IS_IN_INVERSE_MODE";
    /**
     * 60000 ms, one minute between full redraws of the message list.
     */
    static final long MESSAGE_VIEW_UPDATE_TIME = 60000L;

    private ChatProducer chat;
    private boolean isInInverse = false;
    /**
     * Created in onCreateView on the main looper; focus changes and toasts are posted through it
     * so they run on the main thread.
     */
    private Handler handler;

    EditText messageInput;
    RecyclerView messagesView;
    private ChatMessageAdapter adapter;
    Button sendButton;

    /**
     * Re-posts itself on every run, forming a loop that onStart begins and onStop ends with
     * removeCallbacks. It reads getAdapter() each time, so it refreshes whichever adapter
     * onChatMessageList installed last.
     */
    Runnable updateDates = new Runnable() {
        @Override
        public void run() {
            messagesView.getAdapter().notifyDataSetChanged();

            messagesView.postDelayed(updateDates, MESSAGE_VIEW_UPDATE_TIME);
        }
    };

    public static ChatFragment newInstance(final String sessionUuid, final boolean isInInverse) {
        final Bundle args = new Bundle();
        // A null uuid is rejected here, when the fragment is created, rather than later in
        // onCreate.
        args.putString(SESSION_UUID, Preconditions.checkNotNull(sessionUuid));
        args.putBoolean(ISINVERSE, isInInverse);
        final ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String sessionUuid = getArguments().getString(SESSION_UUID);
        // The producer is fetched once for each fragment instance and reused across stop and
        // start.
        chat = DI.getComponent().chat().forSession(sessionUuid);
    }

    @Override
    public void onStart() {
        super.onStart();

        // onCreateView has run by onStart, so messagesView exists for the callbacks and the post
        // below.
        chat.addListener(this);

        messagesView.postDelayed(updateDates, MESSAGE_VIEW_UPDATE_TIME);
    }

    @Override
    public void onStop() {
        super.onStop();

        chat.removeListener(this);

        messagesView.removeCallbacks(updateDates);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dropping focus on pause keeps the input from holding focus while the fragment is not in
        // front.
        messageInput.clearFocus();
    }

    /**
     * Empty text is ignored, while text of only spaces is not empty and is sent. The field is
     * cleared only after sendMessage has been called.
     */
    void onSend() {
        final String toSend = messageInput.getText().toString();
        if (!Strings.isNullOrEmpty(toSend)) {
            chat.sendMessage(toSend);
            messageInput.getText().clear();
        }
    }

    @Override
    @Nullable
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        handler = new Handler(Looper.getMainLooper());

        // Missing arguments mean the normal, non-inverse layout.
        isInInverse = getArguments() != null && getArguments().getBoolean(ISINVERSE);

        final int layout = isInInverse ? R.layout.ve_chat_fragment_inverse : R.layout.ve_chat_fragment;
        final View root = inflater.inflate(layout, container, false);

        messageInput = (EditText) root.findViewById(R.id.ve_chat_message_input);
        messageInput.setBackground(ColorTool.tintDrawable(messageInput.getContext(), messageInput.getBackground(), R.color.ht_color_bg_light2));
        messageInput.addTextChangedListener(new AbstractSimpleTextWatcher() {
            @Override
            public void afterTextChanged(final Editable s) {
                setSendButton();
            }
        });
        // Show toast when user tap on TextEdit view, but it's not focusable (on disconnected chat)
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!v.isFocusable()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(v.getContext(), R.string.ve_chat_login_required, Toast.LENGTH_SHORT).show();
                            v.clearFocus();
                        }
                    });
                }
            }
        });
        // Only the IME send action is consumed; other actions return false so the default handling
        // goes on.
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onSend();
                    handled = true;
                }
                return handled;
            }
        });
        sendButton = (Button) root.findViewById(R.id.ve_chat_send_button);
        // setFocusable does not stop clicks, so onSend's empty check is what keeps empty text from
        // being sent.
        setSendButton();
        sendButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View v){
                onSend();
            }
        });

        // The list starts empty until the producer delivers messages through onChatMessageList.
        final List<ChatMessage> chatMessages = Lists.newArrayList();
        adapter = new ChatMessageAdapter(getContext(), chatMessages, isInInverse);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        messagesView = (RecyclerView) root.findViewById(R.id.ve_chat_list);
        messagesView.setHasFixedSize(true);
        messagesView.setLayoutManager(linearLayoutManager);
        messagesView.setAdapter(adapter);

        return root;
    }

    private void setSendButton() {
        sendButton.setFocusable(!Strings.isNullOrEmpty(messageInput.getText().toString()));
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Connecting only once the view exists, because the callbacks touch messageInput and
        // messagesView.
        chat.connect();
    }

    @Override
    public void onChatMessageList(final List<ChatMessage> chatMessageList) {
        // onChatMessage only calls notifyDataSetChanged, so a new row shows only if this same list
        // object has grown.
        adapter = new ChatMessageAdapter(getContext(), chatMessageList, isInInverse);
        messagesView.setAdapter(adapter);
    }

    @Override
    public void onChatMessage() {
        adapter.notifyDataSetChanged();
        // The index is taken now and the scroll is posted so it runs after layout; 5 items scroll
        // to 4, and an empty list gives -1.
        final int lastInsertedId  = adapter.getItemCount() - 1;
        messagesView.post(new Runnable() {
            @Override
            public void run() {
                messagesView.scrollToPosition(lastInsertedId);
            }
        });
    }

    @Override
    public void onChatConnected() {
        setInputEnabled(true);
    }

    @Override
    public void onChatDisconnected() {
        setInputEnabled(false);
    }

    private void setInputEnabled(final boolean isEnabled) {
        // UI components can be null if the fragment is not attached to a view
        if (messageInput != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Both flags are set so taps cannot focus the field either; the click listener
                    // then reads isFocusable to decide on the toast.
                    messageInput.setFocusable(isEnabled);
                    messageInput.setFocusableInTouchMode(isEnabled);
                }
            });
        }
    }
}
