/*
 * Shows a tabbed panel for one piece of content in which the chat and social-stream tabs appear
 * and disappear as that content's settings properties change. The static show, showInInverse,
 * toggle and remove methods add or pop the fragment through tagged back stack entries, one tag for
 * normal mode and one for inverse mode. onCreate looks up the two settings properties,
 * onViewCreated builds the PlayerTabModule, and onStart/onStop subscribe and unsubscribe, so tab
 * changes arrive only while the fragment is started and only after the module exists. When the
 * view sits in a SlidingControllerLayout, swiping it closed ends in onClosed, which hides the
 * keyboard and pops the matching back stack entry.
 */
package tv.velbedex.ve.objects.customfragment;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import quince.Preconditions;
import quince.property.Property;
import quince.property.Subscriber;

import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.R;
import tv.velbedex.ve.analytics.GAViewPagerPageChangeListener;
import tv.velbedex.ve.chat.ChatSettings;
import tv.velbedex.ve.common.view.SlidingControllerLayout;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.objects.customtabmodules.PlayerTabModule;
import tv.velbedex.ve.objects.data.property.PropertyStore;
import tv.velbedex.ve.socialstream.SocialStreamSettings;

public class PlayerScreenTabs extends Fragment implements SlidingControllerLayout.SlidingListener {

    private static final String CONTENT = "content";
    private static final String ISINVERSE = "IS_IN_INVERSE_MODE";
    private static final String BACKSTACK_TAG = PlayerScreenTabs.class.getName();
    private static final String INVERSE_BACKSTACK_TAG = PlayerScreenTabs.class.getName() + "_INVERSE";

    /**
     * Set from the arguments in onCreateView; it picks the layout, the back stack entry onClosed
     * pops, and the mode passed to new chat and social-stream tab fragments.
     */
    private boolean isInInverse = false;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private PlayerTabModule tabs;
    private boolean chatEnabled;
    private boolean socialStreamEnabled;
    private Property<ChatSettings> chatSettingsProperty;
    private Property<SocialStreamSettings> socialStreamSettingsProperty;

    /**
     * Acts only when the enabled flag differs from the last value seen, so repeated identical
     * settings never add a duplicate tab. For example, false then true adds the chat tab and
     * refreshes the tabs, while a second true changes nothing.
     */
    private Subscriber<ChatSettings> chatSettingsSubscriber = new Subscriber<ChatSettings>() {
        @Override
        public void onPropertyChanged(ChatSettings chatSettings) {
            if (chatEnabled != chatSettings.enabled) {
                if (chatSettings.enabled) {
                    tabs.addChatTab(getContext(), isInInverse);
                } else {
                    tabs.removeChatTab();
                }
                tabs.notifyTabsChanged();
            }
            chatEnabled = chatSettings.enabled;
        }
    };

    /**
     * Same flip-only logic as the chat subscriber, applied to the social-stream tab and its own
     * last-seen flag.
     */
    private Subscriber<SocialStreamSettings> socialStreamSettingsSubscriber = new Subscriber<SocialStreamSettings>() {
        @Override
        public void onPropertyChanged(SocialStreamSettings socialStreamSettings) {
            if (socialStreamEnabled != socialStreamSettings.enabled) {
                if (socialStreamSettings.enabled) {
                    tabs.addSocialStreamTab(getContext(), isInInverse);
                } else {
                    tabs.removeSocialStreamTab();
                }
                tabs.notifyTabsChanged();
            }
            socialStreamEnabled = socialStreamSettings.enabled;
        }
    };

    public static PlayerScreenTabs newInstance(ContentDescriptor content) {
        return newInstance(content, false);
    }

    /**
     * The content and mode go into the arguments because onCreate, onCreateView and onViewCreated
     * all read them back from there.
     */
    public static PlayerScreenTabs newInstance(ContentDescriptor content, boolean isInInverseMode) {
        Bundle args = new Bundle();
        args.putSerializable(CONTENT, Preconditions.checkNotNull(content));
        args.putBoolean(ISINVERSE, isInInverseMode);
        PlayerScreenTabs fragment = new PlayerScreenTabs();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The properties are looked up per content, so each panel follows the settings of the
        // content it was created for.
        ContentDescriptor content = (ContentDescriptor) getArguments().getSerializable(CONTENT);

        PropertyStore propertyStore = DI.getComponent().propertyStore();
        chatSettingsProperty = propertyStore.chatSettings(content);
        socialStreamSettingsProperty = propertyStore.socialStreamSettings(content);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments fall back to normal mode instead of failing here.
        isInInverse = getArguments() != null && getArguments().getBoolean(ISINVERSE);

        View view = inflater.inflate(isInInverse ? R.layout.ve_player_screen_tabs_inverse : R.layout.ve_player_screen_tabs, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(new GAViewPagerPageChangeListener(viewPager));

        tabLayout = (TabLayout) view.findViewById(R.id.tablayout);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Dragging is registered only when the direct parent is a SlidingControllerLayout; passing
        // this makes onOpened and onClosed the callbacks.
        if (view.getParent() instanceof SlidingControllerLayout) {
            ((SlidingControllerLayout) view.getParent()).registerForDragging(view, tabLayout, 1f, this);
        }

        ContentDescriptor content = (ContentDescriptor) getArguments().getSerializable(CONTENT);
        // The module needs the view pager and tab layout, so it is built here; the subscribers
        // call into it, which is why subscribing waits until onStart.
        tabs = new PlayerTabModule(content, viewPager, tabLayout, getChildFragmentManager());
        // A new module starts with no chat or social-stream tab, so the last-seen flags are reset
        // to match; an enabled setting then adds its tab again after the view is recreated.
        chatEnabled = false;
        socialStreamEnabled = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        chatSettingsProperty.subscribe(chatSettingsSubscriber);
        socialStreamSettingsProperty.subscribe(socialStreamSettingsSubscriber);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unsubscribing keeps a stopped fragment from editing tabs; the last-seen flags are kept,
        // so only a later flip changes the tabs after a restart.
        chatSettingsProperty.unsubscribe(chatSettingsSubscriber);
        socialStreamSettingsProperty.unsubscribe(socialStreamSettingsSubscriber);
    }

    @Override
    public void onOpened() {
    }

    /**
     * Records the swipe close, hides the keyboard using the pager's window token, then pops the
     * entry for the mode this instance was shown in.
     */
    @Override
    public void onClosed() {
        DI.getComponent().analytics().chatCloseWithSwipe();

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(viewPager.getWindowToken(), 0);

        if (isInInverse) {
            getFragmentManager().popBackStackImmediate(INVERSE_BACKSTACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            remove(getFragmentManager());
        }
    }

    /**
     * The open event is recorded even if an inverse panel already exists; a new one is added only
     * when none is found by the inverse tag, and the back stack entry uses that same name so
     * onClosed can pop it inclusively.
     */
    public static void showInInverse(FragmentManager fragmentManager, ContentDescriptor content, int fragmentContainerId) {
        DI.getComponent().analytics().chatOpenInInverse();

        if ((PlayerScreenTabs) fragmentManager.findFragmentByTag(INVERSE_BACKSTACK_TAG) == null) {
            PlayerScreenTabs playerScreenTabs = newInstance(content, true);
            fragmentManager.beginTransaction()
                    .replace(fragmentContainerId, playerScreenTabs, INVERSE_BACKSTACK_TAG)
                    .addToBackStack(INVERSE_BACKSTACK_TAG)
                    .commit();
        }
    }

    /**
     * Normal mode works like showInInverse but with its own tag and slide-up/slide-down animations
     * for enter, exit and their back-stack counterparts.
     */
    public static void show(FragmentManager fragmentManager, ContentDescriptor content, int fragmentContainerId) {
        DI.getComponent().analytics().chatOpenNormal();

        if ((PlayerScreenTabs) fragmentManager.findFragmentByTag(BACKSTACK_TAG) == null) {
            PlayerScreenTabs playerScreenTabs = newInstance(content);
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.ve_slide_up, R.anim.ve_slide_down, R.anim.ve_slide_up, R.anim.ve_slide_down)
                    .replace(fragmentContainerId, playerScreenTabs, BACKSTACK_TAG)
                    .addToBackStack(BACKSTACK_TAG)
                    .commit();
        }
    }

    /**
     * Pops the normal-mode entry and every entry above it at once; an inverse-mode panel is not
     * touched.
     */
    static void remove(FragmentManager fragmentManager) {
        fragmentManager.popBackStackImmediate(BACKSTACK_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Only the normal-mode tag is checked, so an open inverse panel does not count and a normal
     * one is shown alongside it.
     */
    public static void toggle(FragmentManager fragmentManager, ContentDescriptor content, int fragmentContainerId) {
        Fragment existingPanel = fragmentManager.findFragmentByTag(BACKSTACK_TAG);
        if (existingPanel == null) {
            show(fragmentManager, content, fragmentContainerId);
        } else {
            remove(fragmentManager);
        }
    }
}
