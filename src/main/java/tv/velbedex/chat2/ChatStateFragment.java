/*
 * Retained fragment that owns a chat2 ChatClient and its VEChatLogic across activity recreation.
 * It gets a session UUID and a content descriptor through its arguments, subscribes to that
 * session's hash property in onCreate, and builds the client and logic the first time a hash value
 * is present. The pair goes to a callback set by initialize(): at once if already built, otherwise
 * when the hash arrives. initialize() has to be called before the first present hash reaches the
 * subscriber, which calls the callback without a null check. onDestroy unsubscribes and destroys
 * the client.
 */
package tv.velbedex.chat2;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Function;
import quince.Optional;
import quince.Preconditions;
import quince.property.Subscriber;

import tv.velbedex.android.chat2.ChatClient;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.velbedex.DI;

public class ChatStateFragment extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger(ChatStateFragment.class);
    /**
     * Argument key for the content descriptor, stored as a Serializable.
     */
    private static final String CONTENT = "Content";

    private ChatClient chatClient;
    private ContentDescriptor contentDescriptor;
    private String sessionUuid;
    private static final String SESSION_UUID = "PropStoreSessionUuid";
    private String hash;
    private VEChatLogic logic;
    public static final String CHAT_PREFS = "CHAT_SHARED_PREFERENCES";
    /**
     * Replaced on every initialize(); only the latest callback receives the pair.
     */
    Function<ChatStateInfo, Void> toChatClientFunction;

    private final HashSubscriber hashSubscriber = new HashSubscriber();

    public static ChatStateFragment newInstance(final String sessionUuid,
                                                final ContentDescriptor contentDescriptor) {

        final Bundle args = new Bundle();
        // Missing arguments fail here, when the fragment is created, instead of later in onCreate.
        args.putString(SESSION_UUID, Preconditions.checkNotNull(sessionUuid));
        args.putSerializable(CONTENT, Preconditions.checkNotNull(contentDescriptor));

        final ChatStateFragment fragment = new ChatStateFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentDescriptor = (ContentDescriptor) getArguments().getSerializable(CONTENT);
        sessionUuid = getArguments().getString(SESSION_UUID);

        DI.getComponent().propertyStore().hashProperty(sessionUuid).subscribe(hashSubscriber);

        // With a retained instance, onCreate and onDestroy run once for the fragment's lifetime
        // rather than on every rotation, so the client is built and destroyed once.
        setRetainInstance(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DI.getComponent().propertyStore().hashProperty(sessionUuid).unsubscribe(hashSubscriber);
        // the client only exists once a hash value has arrived
        if (chatClient != null) {
            chatClient.destroy();
        }
    }

    public void initialize(Function<ChatStateInfo,Void> toChatClientFunction) {
        this.toChatClientFunction = toChatClientFunction;
        // Called before any hash has arrived, this only stores the callback and the subscriber
        // delivers later; called afterwards, it delivers the existing pair at once.
        if(chatClient != null && logic != null && hash != null) {
            this.toChatClientFunction.apply(new ChatStateInfo(chatClient, logic));
        }
    }

    class HashSubscriber implements Subscriber<Optional<String>> {
        @Override
        public void onPropertyChanged(final Optional<String> stringOptional) {

            // An empty optional is ignored, so a hash that becomes absent leaves the client and
            // the last hash in place.
            if (stringOptional.isPresent()) {

                // The hash is updated on every present value, but the client is built only from
                // the first one; later hash changes never reach an existing client.
                hash = stringOptional.get();
                if (chatClient == null) {
                    chatClient = DI.getComponent().chatClientFactory().create(contentDescriptor, stringOptional.get());
                    // Needs the fragment attached, since getContext() is null otherwise; the
                    // private CHAT_PREFS file keeps the preferred nick across sessions.
                    logic = new VEChatLogic(getContext().getSharedPreferences(CHAT_PREFS, Context.MODE_PRIVATE), getVelbedexDisplayName());
                    toChatClientFunction.apply(new ChatStateInfo(chatClient, logic));
                }

            }
        }

        @Nullable
        private String getVelbedexDisplayName() {
            String velbedexDisplayName = null;
            final LoginState loginState = DI.getComponent().loginState();
            if (loginState.isLoggedIn()) {
                velbedexDisplayName = loginState.getUser().displayName;
            }
            return velbedexDisplayName;
        }
    }

    /**
     * Plain pair handed to the initialize() callback.
     */
    public class ChatStateInfo {
        public final ChatClient client;
        public final VEChatLogic logic;
        public ChatStateInfo(ChatClient chatClient, VEChatLogic chatLogic) {
            client = chatClient;
            logic = chatLogic;
        }
    }

}
