/*
 * Shows a session's social stream in a RecyclerView and lets a logged-in user post to it. onCreate
 * looks up the login state, remote client, shared SocialStream and channel-info property, and
 * onCreateView builds the input, send button and list. onStart registers with the login state, the
 * property and the stream, and onStop unregisters each of them. The stream's own list becomes the
 * adapter's data, and arrival or removal notices only refresh and scroll it. Sending needs the
 * channel id from the channel-info subscription; the login state switches the input's
 * focusability.
 */
package tv.velbedex.socialstream;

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

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Either;
import quince.Preconditions;
import quince.Strings;
import quince.property.Property;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.common.ColorTool;
import tv.velbedex.common.view.AbstractSimpleTextWatcher;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.objects.data.message.ChannelInfo;
import tv.velbedex.objects.data.property.EitherSubscriber;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.ve.remoteservice.data.SendSuccess;
import tv.velbedex.ve.remoteservice.data.SocialNetworks;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class SocialStreamFragment extends Fragment implements LoginState.LoginStateListener, SocialStream.SocialStreamListener {
    /**
     * Argument key for the session uuid, read in onCreate.
     */
    private static final String SESSION_UUID = "PropStoreSessionUuid";
    /**
     * Argument key for the flag that selects the inverse fragment and list-item layouts.
     */
    private static final String ISINVERSE = "IS_IN_INVERSE_MODE";
    private static final Logger logger = LoggerFactory.getLogger(SocialStreamFragment.class);
    private final ChannelInfoSubscriber channelInfoSubscriber = new ChannelInfoSubscriber();
    /**
     * One minute in milliseconds, the period of the date refresh.
     */
    static final long MESSAGE_VIEW_UPDATE_TIME = 60 * 1000;
    private Property<Either<ChannelInfo.Error, ChannelInfo>> channelInfoProperty;
    /**
     * Rebinds every row once a minute so the formatted times are redrawn, then reschedules itself
     * on the list view. onStart starts the loop and onStop removes it.
     */
    Runnable updateDates = new Runnable() {
        @Override
        public void run() {
            messagesView.getAdapter().notifyDataSetChanged();
            messagesView.postDelayed(this, MESSAGE_VIEW_UPDATE_TIME);
        }
    };
    /**
     * Set by channelInfoSubscriber. It stays null until the first successful channel info, and
     * onSend sends nothing while it is null.
     */
    private Channel channel;
    private SocialStreamMessageAdapter adapter;

    EditText messageInput;
    Button sendButton;
    RecyclerView messagesView;

    private LoginState loginState;
    private VelbedexRemoteClient remoteClient;
    private SocialStream socialStream;

    private Handler handler;

    /**
     * checkNotNull rejects a null session uuid. isMainSocialStream is stored under the
     * inverse-mode key.
     */
    public static SocialStreamFragment newInstance(String sessionUuid, ContentDescriptor content, boolean isMainSocialStream) {
        Bundle args = new Bundle();
        args.putString(SESSION_UUID, Preconditions.checkNotNull(sessionUuid));
        args.putBoolean(ISINVERSE, isMainSocialStream);
        SocialStreamFragment ret = new SocialStreamFragment();
        ret.setArguments(args);
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String sessionUuid = getArguments().getString(SESSION_UUID);
        loginState = DI.getComponent().loginState();
        remoteClient = DI.getComponent().remoteClient();
        socialStream = DI.getComponent().socialStream().forSession(sessionUuid);

        subscribeToChannelInfo(sessionUuid);
    }

    /**
     * Only looks up the property. Subscribing happens in onStart and is undone in onStop, so
     * channel updates arrive only while the fragment is started.
     */
    private void subscribeToChannelInfo(String sessionUuid) {
        channelInfoProperty = DI.getComponent().propertyStore().channelInfo(sessionUuid);
    }

    @Override
    public void onStart() {
        super.onStart();
        loginState.addListener(this);
        // onCreateView has already run by onStart, so messagesView exists here.
        messagesView.postDelayed(updateDates, MESSAGE_VIEW_UPDATE_TIME);
        channelInfoProperty.subscribe(channelInfoSubscriber);
        // Registered last because addListener calls onSocialStreamMessageList at once, which
        // builds the adapter that later arrival and removal notices use.
        socialStream.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes each registration from onStart, so no notice reaches the fragment while it is
        // stopped.
        loginState.removeListener(this);
        messagesView.removeCallbacks(updateDates);
        channelInfoProperty.unsubscribe(channelInfoSubscriber);
        socialStream.removeListener(this);
    }

    @Override
    public void onSocialStreamMessageList(List<SocialStreamMessage> list) {
        boolean isInInverse = getArguments() != null && getArguments().getBoolean(ISINVERSE);
        // The adapter wraps the stream's own list, so messages added or removed later show up
        // after notifyDataSetChanged. A fresh adapter is built on each onStart.
        adapter = new SocialStreamMessageAdapter(getContext(), list, isInInverse);
        messagesView.setAdapter(adapter);
    }

    @Override
    public void onSocialStreamMessageRemoved() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSocialStreamMessageArrived() {
        adapter.notifyDataSetChanged();
        // The list is sorted by date ascending, so the last index is the newest message; with 5
        // items this scrolls to position 4.
        final int lastInsertedId = adapter.getItemCount() - 1;
        // Posting the scroll lets the RecyclerView process the data change before it moves.
        messagesView.post(new Runnable() {
            @Override
            public void run() {
                messagesView.scrollToPosition(lastInsertedId);
            }
        });
    }

    @Override
    public void onLoginStateChanged(boolean isLoggedIn, RemoteUser user) {
        setInputEnabled(isLoggedIn);
    }

    /**
     * Toggles focusability instead of the enabled state, so a logged-out tap still reaches the
     * click listener, which shows the login hint. The null check covers calls made before
     * onCreateView has built the input.
     */
    private void setInputEnabled(boolean enabled) {
        if (messageInput != null) {
            messageInput.setFocusable(enabled);
            messageInput.setFocusableInTouchMode(enabled);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        messageInput.clearFocus();
    }

    /**
     * Errors are ignored, so the last known channel is kept.
     */
    class ChannelInfoSubscriber extends EitherSubscriber<ChannelInfo, ChannelInfo.Error> {
        private ChannelInfoSubscriber() {
        }

        @Override
        protected void onSuccess(ChannelInfo value) {
            channel = value.channel;
        }
    }

    void onSend() {
        String message = messageInput.getText().toString();
        // Null or empty text is never sent. This is the only guard, because the send button just
        // changes focusability. Until the channel info has come there is nowhere to send, and the
        // text stays.
        if (channel != null && !Strings.isNullOrEmpty(message)) {
            // Posts to the Velbedex network only. enqueue sends asynchronously, and Retrofit on
            // Android delivers the callbacks on the main thread, so the callbacks can touch the
            // input.
            remoteClient.sendSocialStreamMessage(channel.id, message, Collections.singletonList(SocialNetworks.Velbedex)).enqueue(new Callback<SendSuccess>() {
                @Override
                public void onResponse(Call<SendSuccess> call, Response<SendSuccess> response) {
                    // Retrofit calls onResponse for any HTTP reply, including error codes. Only
                    // network or conversion failures reach onFailure, so an error code or a reply
                    // without success is sent on to it here and the text stays.
                    if (response.isSuccessful() && response.body().success) {
                        // The text is cleared only after a confirmed send, so a message that
                        // failed can be sent again unchanged.
                        messageInput.getText().clear();
                    } else {
                        // The throwable passed here is null; onFailure does not read it.
                        onFailure(call, null);
                    }
                }

                @Override
                public void onFailure(Call<SendSuccess> call, Throwable t) {
                    // A fragment that was left meanwhile has no context to show the toast in.
                    if (getContext() != null) {
                        Toast.makeText(getContext(), "Error sending message", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Main-thread handler used to post the login-required toast.
        handler = new Handler(Looper.getMainLooper());

        boolean isInInverse = getArguments() != null && getArguments().getBoolean(ISINVERSE);

        View view = inflater.inflate(isInInverse ? R.layout.ve_socialstream_fragment_inverse : R.layout.ve_socialstream_fragment, container, false);

        messageInput = (EditText) view.findViewById(R.id.ve_socialstream_message_input);
        // Tints the input's background with a light background colour.
        messageInput.setBackground(ColorTool.tintDrawable(messageInput.getContext(), messageInput.getBackground(), R.color.ht_color_bg_light2));
        // Every edit recomputes the send button's focusability.
        messageInput.addTextChangedListener(new AbstractSimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                setSendButton();
            }
        });
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // An input that is not focusable means the user is logged out (see
                // setInputEnabled). The toast and the focus clearing are posted so they run after
                // the click has been handled.
                if (!v.isFocusable()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(v.getContext(), R.string.ve_social_stream_login_required, Toast.LENGTH_SHORT).show();
                            v.clearFocus();
                        }
                    });
                }
            }
        });
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME send action is consumed; returning false for any other action
                // leaves it to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onSend();
                    handled = true;
                }
                return handled;
            }
        });

        sendButton = (Button) view.findViewById(R.id.ve_socialstream_send_button);
        // Sets the button state before anything has been typed.
        setSendButton();
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSend();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        messagesView = (RecyclerView) view.findViewById(R.id.ve_socialstream_list);
        messagesView.setHasFixedSize(true);
        messagesView.setLayoutManager(layoutManager);
        // Applies the current login state now, because the login listener is only added in
        // onStart.
        setInputEnabled(loginState.isLoggedIn());

        return view;
    }

    /**
     * Focusable only while the input holds text, so empty input makes the button unfocusable.
     */
    private void setSendButton() {
        sendButton.setFocusable(!Strings.isNullOrEmpty(messageInput.getText().toString()));
    }
}
