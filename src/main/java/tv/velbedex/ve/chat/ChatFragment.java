/*
 * Shows the chat for one content item: newInstance stores the content and an inverse-layout flag
 * in the arguments, and onCreate fetches the producer shared for that content. onCreateView builds
 * the input, send button and list, and onViewCreated asks the producer to connect. Between onStart
 * and onStop the fragment listens to the producer and refreshes the list every minute. Producer
 * callbacks swap in the producer's message list, scroll to new messages and switch whether the
 * input can take focus as the chat connects or disconnects.
 */
package tv.velbedex.ve.chat;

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

import quince.Lists;
import quince.Preconditions;
import quince.Strings;

import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.R;
import tv.velbedex.ve.common.ColorTool;
import tv.velbedex.ve.common.view.AbstractSimpleTextWatcher;
import tv.velbedex.ve.di.DI;

public class ChatFragment extends Fragment implements ChatProducer.ChatListener {

	/**
	 * Argument keys read back in onCreate and onCreateView.
	 */
	private static final String ISINVERSE = "IS_IN_INVERSE_MODE";
	private static final String CONTENT = "content";

	/**
	 * Assigned in onCreateView, so they are null until the view exists.
	 */
	RecyclerView messagesView;
	EditText messageInput;
	Button sendButton;

	private ChatMessageAdapter adapter;

	private ChatProducer chat;

    /**
     * Main-thread handler that posts the login toast and the focus changes.
     */
    private Handler handler;
    private boolean isInInverse = false;

	/**
	 * The content goes into the bundle with putSerializable, so it must be serializable, and it
	 * passes through Preconditions.checkNotNull first.
	 */
	public static ChatFragment newInstance(ContentDescriptor content, boolean isInInverse) {
		Bundle args = new Bundle();
		args.putSerializable(CONTENT, Preconditions.checkNotNull(content));
		args.putBoolean(ISINVERSE, isInInverse);
		ChatFragment fragment = new ChatFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ContentDescriptor content = (ContentDescriptor) getArguments().getSerializable(CONTENT);
		// The provider returns the same producer for equal content, so fragments for the same
		// content share the message list and the connection.
		chat = DI.getComponent().chat().forContent(content);
	}

	// Periodically rebinds the list so the displayed message times stay current
	Runnable updateDates = new Runnable() {
		@Override
		public void run() {
			messagesView.getAdapter().notifyDataSetChanged();
			// Reschedules itself, so the list rebinds once a minute until onStop removes the
			// callback.
			messagesView.postDelayed(updateDates, MESSAGE_VIEW_UPDATE_TIME);
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		// addListener at once replays the connected state and calls onChatMessageList, which
		// replaces the placeholder adapter set up in onCreateView.
		chat.addListener(this);
		messagesView.postDelayed(updateDates, MESSAGE_VIEW_UPDATE_TIME);
	}

	@Override
	public void onStop() {
		super.onStop();
		chat.removeListener(this);
		// Without this the self-posting runnable would keep rebinding a stopped fragment's list.
		messagesView.removeCallbacks(updateDates);
	}

	@Override
	public void onPause() {
		super.onPause();

		messageInput.clearFocus();
	}

	void onSend() {
		String message = messageInput.getText().toString();
		// Empty text is ignored, and the input is cleared only after the producer gets the text;
		// the producer drops the text if its client is not connected.
		if (!Strings.isNullOrEmpty(message)) {
			chat.sendMessage(message);
			messageInput.getText().clear();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new Handler(Looper.getMainLooper());
        // With no arguments the normal layout is used.
        isInInverse = getArguments() != null && getArguments().getBoolean(ISINVERSE);
		View view = inflater.inflate(isInInverse ? R.layout.ve_chat_fragment_inverse : R.layout.ve_chat_fragment, container, false);

		messageInput = (EditText)view.findViewById(R.id.ve_chat_message_input);
		messageInput.setBackground(ColorTool.tintDrawable(messageInput.getContext(), messageInput.getBackground(), R.color.ht_color_bg_light2));
		messageInput.addTextChangedListener(new AbstractSimpleTextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				setSendButton();
			}
		});
		// Input is not focusable while the chat is disconnected, so tell the user to log in
		messageInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// A tap on an unfocusable input means the chat is disconnected, so the toast is
				// posted and focus is cleared.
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

		messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean editorAction = false;
				// Only the IME send action is consumed; for other actions this returns false so
				// default handling goes on.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					onSend();
					editorAction = true;
				}
				return editorAction;
			}
		});

		sendButton = (Button)view.findViewById(R.id.ve_chat_send_button);
		// Sets the button state for the still-empty input before any text change.
		setSendButton();
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSend();
			}
		});

		// Empty placeholder; onStart hands over the producer's own list.
		List<ChatMessage> items = Lists.newArrayList();
		adapter = new ChatMessageAdapter(getContext(), items, isInInverse);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

		messagesView = (RecyclerView)view.findViewById(R.id.ve_chat_list);
        messagesView.setHasFixedSize(true);
		messagesView.setLayoutManager(layoutManager);
		messagesView.setAdapter(adapter);
		return view;
	}

	private void setSendButton() {
		// Toggles focusability, not the enabled state, so a click on an empty input still reaches
		// onSend, which ignores it.
		sendButton.setFocusable(!Strings.isNullOrEmpty(messageInput.getText().toString()));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// connect starts nothing if the settings lack a server or room, or if a client already
		// exists.
		chat.connect();
	}

	@Override
	public void onChatMessageList(List<ChatMessage> messageList) {
		// The adapter keeps the producer's list object, so messages the producer appends later
		// appear after notifyDataSetChanged.
		adapter = new ChatMessageAdapter(getContext(), messageList, isInInverse);
		messagesView.setAdapter(adapter);
	}

	@Override
	public void onChatMessage() {
		adapter.notifyDataSetChanged();
		// Taken before posting. After a fifth message the count is 5, so the list scrolls to
		// position 4.
		final int scrollIndex = adapter.getItemCount() - 1;
		messagesView.post(new Runnable() {
			@Override
			public void run() {
				messagesView.scrollToPosition(scrollIndex);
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

	private void setInputEnabled(final boolean inputEnabled) {
		// Skipped while no view has been created.
		if(messageInput != null){
			handler.post(new Runnable() {
				@Override
				public void run() {
					messageInput.setFocusable(inputEnabled);
					messageInput.setFocusableInTouchMode(inputEnabled);
				}
			});
		}


	}

	/**
	 * 60 × 1000 ms, one minute, the period of the time refresh.
	 */
	static final long MESSAGE_VIEW_UPDATE_TIME = 60 * 1000;
}
