/*
 * Hosts the player's tab strip as a fragment that slides in over the player, in either a normal or
 * an inverse layout, and adds or removes the social stream, chat and chat2 tabs as session
 * properties change. The static show, showInInverse, toggle and remove methods put it on the back
 * stack under one of two tags and pop it by that tag. While started, it subscribes to the
 * session's components and hash properties. Their subscribers drive a PlayerTabModule that is
 * built for each view, and three flags record which tabs are present. A chat2 child fragment is
 * wired to a shared ChatStateFragment when it attaches and again on each start.
 */
package tv.velbedex.objects.customfragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Function;
import quince.Optional;
import quince.Preconditions;
import quince.property.Subscriber;

import tv.velbedex.analytics.GAViewPagerPageChangeListener;
import tv.velbedex.android.chat2.ChatFragment;
import tv.velbedex.api.data.Component;
import tv.velbedex.api.data.Components;
import tv.velbedex.chat2.ChatStateFragment;
import tv.velbedex.common.view.SlidingControllerLayout;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.objects.customtabmodules.PlayerTabModule;
import tv.velbedex.objects.data.property.ComponentsProperty;
import tv.velbedex.objects.data.property.HashProperty;
import tv.velbedex.objects.data.property.PropertyStore;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class PlayerScreenTabs extends Fragment implements SlidingControllerLayout.SlidingListener {

    private static final Logger logger = LoggerFactory.getLogger(PlayerScreenTabs.class);

    /**
     * Argument keys: newInstance writes them, and onCreate and onCreateView read them back.
     */
    private static final String SESSION_UUID   ="PropStoreSessionUuid";
    private static final String CONTENT        ="content";
    private static final String ISINVERSE      ="IS_IN_INVERSE_MODE";

    /**
     * Back stack names, also used as fragment tags; the inverse tag differs so each mode can be
     * found and popped on its own.
     */
    private static final String BACKSTACK_TAG = PlayerScreenTabs.class.getName();
    private static final String INVERSE_BACKSTACK_TAG = PlayerScreenTabs.class.getName()+"_INVERSE";

    private ComponentsProperty componentsProperty;
    private HashProperty hashProperty;

    private String sessionUuid;
    private ContentDescriptor content;

    private ViewPager viewPager      ;
    private TabLayout tabLayout      ;

    private boolean isInInverse = false;
    private PlayerTabModule tabs;

    private ChatFragment chatFragment;

    public static PlayerScreenTabs newInstance(final String sessionUuid, final ContentDescriptor content) {
        return newInstance(sessionUuid, content, false);
    }

    /**
     * A null sessionUuid or content fails here, before the fragment exists, rather than later in
     * onCreate.
     */
    public static PlayerScreenTabs newInstance(final String sessionUuid, final ContentDescriptor content, final boolean isInInverse) {
        final Bundle arguments = new Bundle();
        arguments.putString(SESSION_UUID, Preconditions.checkNotNull(sessionUuid));
        arguments.putSerializable(CONTENT, Preconditions.checkNotNull(content));
        arguments.putBoolean(ISINVERSE, isInInverse);

        final PlayerScreenTabs playerScreenTabs = new PlayerScreenTabs();
        playerScreenTabs.setArguments(arguments);

        return playerScreenTabs;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sessionUuid = getArguments().getString(SESSION_UUID);
        content = (ContentDescriptor) getArguments().getSerializable(CONTENT);

        // Both properties are keyed by session, so every instance for the same session observes
        // the same values.
        final PropertyStore propertyStore = DI.getComponent().propertyStore();
        componentsProperty = propertyStore.componentsProperty(sessionUuid);
        hashProperty = propertyStore.hashProperty(sessionUuid);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Read here rather than in onCreate because it chooses the layout; the close button and
        // onClosed later use it to pick which back stack entry to pop.
        isInInverse = getArguments() != null && getArguments().getBoolean(ISINVERSE);

        final View contentView = inflater.inflate(isInInverse ? R.layout.ve_player_screen_tabs_inverse : R.layout.ve_player_screen_tabs, container, false);

        viewPager = (ViewPager) contentView.findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(new GAViewPagerPageChangeListener(viewPager));

        tabLayout = (TabLayout) contentView.findViewById(R.id.tablayout);

        // The close button is optional; a layout without it simply gets no listener.
        final View closeButton = contentView.findViewById(R.id.tablayout_closebutton);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (isInInverse) {
                        removeInverse(getFragmentManager());
                    } else {
                        remove(getFragmentManager());
                    }
                }
            });
        }

        return contentView;
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The panel can be dragged by its tab strip only when it sits inside a
        // SlidingControllerLayout; closing it by drag arrives in onClosed.
        if (view.getParent() instanceof SlidingControllerLayout) {
            ((SlidingControllerLayout)view.getParent()).registerForDragging(view, tabLayout, 1f, this);
        }

        // A new module starts with an empty tab list, so the three flags are reset here to match
        // it. Otherwise a recreated view would keep the old flags, and the subscribers would skip
        // adding tabs that are not there.
        tabs = new PlayerTabModule(sessionUuid, content, viewPager, tabLayout, getChildFragmentManager());
        socialStreamEnabled = false;
        chatEnabled = false;
        chat2Enabled = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // A chat fragment cached from an earlier attach is wired again on every start.
        if (chatFragment != null) {
            initChatFragment(chatFragment);
        }

        // These subscriptions are paired with onStop, so tabs change only while started; they run
        // after onViewCreated, so tabs is already set.
        componentsProperty.subscribe(componentsInfoSubscriber);
        hashProperty.subscribe(chat2Subscriber);
    }

    @Override
    public void onStop() {
        super.onStop();

        componentsProperty.unsubscribe(componentsInfoSubscriber);
        hashProperty.unsubscribe(chat2Subscriber);
    }

    @Override
    public void onAttachFragment(final Fragment childFragment) {
        super.onAttachFragment(childFragment);
        // Only the chat2 ChatFragment type is caught here, and it is kept for wiring again on
        // later starts.
        if (childFragment instanceof ChatFragment) {
            chatFragment = (ChatFragment) childFragment;
            initChatFragment(chatFragment);
        }
    }

    /**
     * Looks up a headless ChatStateFragment by its simple class name in this fragment's own
     * manager, not the child manager, so fragments sharing that manager reuse one chat state; if
     * none is found, one is added. The commit is asynchronous, but the new instance is used
     * directly, and the callback hands its client and logic to the chat fragment.
     */
    private void initChatFragment(final ChatFragment chatFragment) {
        final FragmentManager fragmentManager = getFragmentManager();

        ChatStateFragment chatStateFragment = (ChatStateFragment) fragmentManager.findFragmentByTag(ChatStateFragment.class.getSimpleName());

        if (chatStateFragment == null) {
            chatStateFragment = ChatStateFragment.newInstance(sessionUuid, content);
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(chatStateFragment, ChatStateFragment.class.getSimpleName());
            transaction.commit();
        }

        chatStateFragment.initialize(new Function<ChatStateFragment.ChatStateInfo, Void>() {
            @Nullable
            @Override
            public Void apply(@Nullable final ChatStateFragment.ChatStateInfo chatStateInfo) {
                chatFragment.initialize(chatStateInfo.client, chatStateInfo.logic);
                return null;
            }
        });
    }

    @Override
    public void onOpened() {
    }

    @Override
    public void onClosed() {
        // Runs when the panel is dragged closed: it hides the keyboard using the pager's window
        // token, then pops the entry that matches the current mode.
        DI.getComponent().veAnalytics().trackSwipe();

        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);

        if (isInInverse) {
            getFragmentManager().popBackStackImmediate(INVERSE_BACKSTACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            remove(getFragmentManager());
        }
    }

    /**
     * Compares each new component list with the flags and changes tabs only on a transition.
     * Example: [social_stream] adds the social tab; a later [irc_chat] removes that tab, adds the
     * chat tab and notifies twice. An absent value leaves all tabs as they are.
     */
    private final Subscriber<Optional<Components>> componentsInfoSubscriber = new Subscriber<Optional<Components>>() {
        @Override
        public void onPropertyChanged(final Optional<Components> newValue) {
            if (newValue.isPresent()) {
                final List<Component> displayedComponents = newValue.get().components;

                if (displayedComponents.contains(Component.social_stream)) {
                    if (!socialStreamEnabled) {
                        tabs.addSocialStreamTab(getContext(), isInInverse);
                        tabs.notifyTabsChanged();
                    }

                    socialStreamEnabled = true;
                } else {
                    if (socialStreamEnabled) {
                        tabs.removeSocialStreamTab();
                        tabs.notifyTabsChanged();
                    }

                    socialStreamEnabled = false;
                }

                if (displayedComponents.contains(Component.irc_chat)) {
                    if (!chatEnabled) {
                        tabs.addChatTab(getContext(), isInInverse);
                        tabs.notifyTabsChanged();
                    }

                    chatEnabled = true;
                } else {
                    if (chatEnabled) {
                        tabs.removeChatTab();
                        tabs.notifyTabsChanged();
                    }

                    chatEnabled = false;
                }

                if (displayedComponents.contains(Component.uuchat)) {
                }
            }
        }
    };

    private boolean socialStreamEnabled;
    private boolean chatEnabled;
    private boolean chat2Enabled;
    /**
     * The chat2 tab is shown exactly while the session hash property holds a value; a repeated
     * value with the same presence changes nothing.
     */
    private final Subscriber<Optional<String>> chat2Subscriber = new Subscriber<Optional<String>>() {
        @Override
        public void onPropertyChanged(final Optional<String> newValue) {
            final boolean isChat2Visible = newValue.isPresent();

            if (chat2Enabled != isChat2Visible) {
                if (isChat2Visible) {
                    tabs.addChat2Tab(getContext(), isInInverse);
                } else {
                    tabs.removeChat2Tab();
                }

                tabs.notifyTabsChanged();
            }

            chat2Enabled = isChat2Visible;
        }
    };

    /**
     * Analytics is tracked on every call, but a fragment is added only if none carries the inverse
     * tag yet. The back stack name matches the tag, so removeInverse can pop it.
     */
    public static void showInInverse(final FragmentManager fragmentManager, final String sessionUuid, final ContentDescriptor content, final int containerViewId) {
        DI.getComponent().veAnalytics().trackChatInverse();

        final PlayerScreenTabs playerScreenTabs = (PlayerScreenTabs) fragmentManager.findFragmentByTag(INVERSE_BACKSTACK_TAG);
        if (playerScreenTabs == null) {
            final PlayerScreenTabs newFragment = PlayerScreenTabs.newInstance(sessionUuid, content, true);
            fragmentManager
                    .beginTransaction()
                    .replace(containerViewId, newFragment, INVERSE_BACKSTACK_TAG)
                    .addToBackStack(INVERSE_BACKSTACK_TAG)
                    .commit();
        }
    }

    /**
     * Pops the inverse entry and everything stacked above it; if no such entry exists, nothing is
     * popped.
     */
    public static void removeInverse(final FragmentManager fragmentManager) {
        fragmentManager.popBackStackImmediate(INVERSE_BACKSTACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Works like showInInverse for the normal mode, with slide up and slide down animations for
     * enter, exit and pop.
     */
    public static void show(final FragmentManager fragmentManager, final String sessionUuid, final ContentDescriptor content, final int containerViewId) {
        DI.getComponent().veAnalytics().trackChat();

        final PlayerScreenTabs playerScreenTabs = (PlayerScreenTabs) fragmentManager.findFragmentByTag(BACKSTACK_TAG);
        if (playerScreenTabs == null) {
            final PlayerScreenTabs newFragment = PlayerScreenTabs.newInstance(sessionUuid, content);
            fragmentManager
                    .beginTransaction()
                    .setCustomAnimations(R.anim.ve_slide_up, R.anim.ve_slide_down, R.anim.ve_slide_up, R.anim.ve_slide_down)
                    .replace(containerViewId, newFragment, BACKSTACK_TAG)
                    .addToBackStack(BACKSTACK_TAG)
                    .commit();
        }
    }

    /**
     * Pops the normal entry inclusively, so any fragments added after it are removed as well.
     */
    static void remove(final FragmentManager fragmentManager) {
        fragmentManager.popBackStackImmediate(BACKSTACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Decides by the normal tag only; an inverse instance does not count as shown.
     */
    public static void toggle(final FragmentManager fragmentManager, final String sessionUuid, final ContentDescriptor content, final int containerViewId) {
        final Fragment playerScreenTabs = fragmentManager.findFragmentByTag(BACKSTACK_TAG);
        if (playerScreenTabs == null) {
            show(fragmentManager, sessionUuid, content, containerViewId);
        } else {
            remove(fragmentManager);
        }
    }
}
