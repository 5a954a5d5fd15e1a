/*
 * Hosts a piece of content's player next to its about section and tabs, and switches the layout
 * between a normal and a fullscreen player. It is started only through createIntent, which packs
 * the content into a serializable StartData extra; onCreate reads it back, sets up the session's
 * shared properties, then builds the views and fragments. The player visual state is a shared
 * property, and this activity both writes it (resource override, back press) and reacts to it
 * through PlayerVisualStateSubscriber. That subscriber is attached in onStart and removed in
 * onStop. The subscriber resizes the player, hides or shows the content frame and the system UI,
 * and records the last state in playerVisualState.
 */
package tv.velbedex.ve;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.property.Subscriber;

import tv.velbedex.analytics.GAViewPagerPageChangeListener;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.contentlist.Reloadable;
import tv.velbedex.controllers.ContentQueryInfoController;
import tv.velbedex.header.Header;
import tv.velbedex.objects.base.CustomActivity;
import tv.velbedex.objects.customfragment.ContentAbout;
import tv.velbedex.objects.customtabmodules.MainTabModule;
import tv.velbedex.objects.data.property.PlayerVisualStateProperty;
import tv.velbedex.objects.data.property.PropertyActivityDelegate;
import tv.velbedex.objects.playerfragment.PlayerFragment;
import tv.velbedex.objects.playerfragment.dialog.ErrorDialog;
import tv.velbedex.objects.playerfragment.dialog.PasswordDialog;
import tv.velbedex.objects.playerfragment.systemuivis.SystemUiHelper;
import tv.velbedex.player.android.internal.ui.AspectFrameLayout;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

/**
 * A viewing experience activity. It hosts the player fragment together with the content's about section and tabs.
 */
public class ViewingExperience extends CustomActivity implements
        ErrorDialog.ErrorDialogResultListener,
        PasswordDialog.PasswordDialogResultListener
{
    private static final Logger logger = LoggerFactory.getLogger(ViewingExperience.class);

    private SystemUiHelper systemUiHelper;
    /**
     * Read from the launch intent in onCreate; holds the content that the fragments, analytics and
     * getContent use.
     */
    private StartData startData;

    /**
     * Serializable so it can travel as an intent extra; the key is always StartData's simple class
     * name, in both createIntent and onCreate.
     */
    static class StartData implements Serializable
    {
        public final ContentDescriptor content;

        public StartData(final ContentDescriptor content)
        {
            this.content = content;
        }
    }

    /**
     * Kept as a single instance so that onStop unsubscribes the same object that onStart
     * subscribed.
     */
    private final PlayerVisualStateSubscriber playerVisualStateSubscriber = new PlayerVisualStateSubscriber();
    private PlayerVisualStateProperty playerVisualStateProperty;

    private final PropertyActivityDelegate propertyDelegate = new PropertyActivityDelegate();

    private LoginState loginState;

    private MainTabModule tabModule;

    private AspectFrameLayout playerRootLayout;
    private View coordinatorLayoutRoot;

    /**
     * Captured from the inflated layout before any fullscreen switch, so that returning to NORMAL
     * restores the player holder's original size.
     */
    private LinearLayout.LayoutParams minimizedParams;
    private LinearLayout.LayoutParams fullscreenParams;

    /**
     * Last state applied by the subscriber; it starts as NORMAL and only the subscriber changes
     * it, so back handling and the system UI listener follow the applied layout, not pending
     * property writes.
     */
    private PlayerFragment.PlayerVisualState playerVisualState = PlayerFragment.PlayerVisualState.NORMAL;

    private Reloadable rootContentReloader;

    private ContentQueryInfoController contentQueryInfoController;

    private Header header;


    /**
     * The returned intent is the one onCreate expects; an intent without this extra leaves
     * startData null, and onCreate dereferences it at once.
     */
    public static Intent createIntent(final Context context, final ContentDescriptor contentDescriptor)
    {
        final StartData startData = new StartData(contentDescriptor);
        final Intent startIntent = new Intent(context, ViewingExperience.class);
        startIntent.putExtra(StartData.class.getSimpleName(), startData);
        return startIntent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        startData = (StartData)getIntent().getSerializableExtra(StartData.class.getSimpleName());
        // The delegate restores the session id from the saved state, so a recreated activity keeps
        // the same session and its properties.
        propertyDelegate.onCreate(savedInstanceState);
        // Runs before super.onCreate, which restores any saved fragments; those fragments were
        // built with this session id, so the session's properties already exist when they come
        // back.
        DI.getComponent().propertyStore().createPropertiesIfNeeded(startData.content, propertyDelegate.getSessionUuid());

        super.onCreate(savedInstanceState);
        loginState = DI.getComponent().loginState();

        playerVisualStateProperty = DI.getComponent().propertyStore().playerVisualState(propertyDelegate.getSessionUuid());
        rootContentReloader = DI.getComponent().propertyStore().rootContentReloader(propertyDelegate.getSessionUuid());

        // Applied before the views exist; the subscriber is only attached in onStart, so the
        // layout follows this value once the activity starts.
        overrideVisualStateIfNecessary();

        setContentView(R.layout.ve_viewing_experience_activity);
        initViews();

        contentQueryInfoController = new ContentQueryInfoController(this, propertyDelegate.getSessionUuid(), rootContentReloader);

        systemUiHelper = new SystemUiHelper(getWindow(), getActionBar(), 3, 2, new SystemUiHelper.OnVisibilityChangeListener()
        {
            @Override
            public void onVisibilityChange(boolean visible)
            {
                // The listener only acts when the system bars reappear; while the player is in
                // either fullscreen state it hides them again at once.
                if (!visible)
                    return;

                if (playerVisualState.equals(PlayerFragment.PlayerVisualState.FULLSCREEN) || playerVisualState.equals(PlayerFragment.PlayerVisualState.FULLSCREEN_ONLY))
                {
                    systemUiHelper.hide();
                }
            }
        }, false);
    }

    private void overrideVisualStateIfNecessary()
    {
        // Integer resource: 0 leaves the property untouched, 1 forces NORMAL, 2 forces
        // FULLSCREEN_ONLY, and any other value fails activity creation with an exception.
        final int playerVisualState = getResources().getInteger(R.integer.ve_player_visual_state_override);
        switch (playerVisualState)
        {
            case 0:
                // Undefined
                break;

            case 1:
                playerVisualStateProperty.set(PlayerFragment.PlayerVisualState.NORMAL);
                break;

            case 2:
                playerVisualStateProperty.set(PlayerFragment.PlayerVisualState.FULLSCREEN_ONLY);
                break;

            default:
                throw new IllegalStateException("Only acceptable override values are: 0: Undefined, 1: Normal, 2: FullScreen");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        DI.getComponent().getNetworkStateReceiver().init(this);
    }

    private void initViews()
    {
        // Finds the views, captures the normal layout params, and creates the tab module and
        // header for this session; it must run after setContentView.
        final ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        // Reports page changes to analytics.
        final GAViewPagerPageChangeListener onPageChangeListener = new GAViewPagerPageChangeListener(pager);
        pager.addOnPageChangeListener(onPageChangeListener);

        final TabLayout tabLayout = (TabLayout)findViewById(R.id.tablayout);
        playerRootLayout = (AspectFrameLayout)findViewById(R.id.player_fragment_holder);
        coordinatorLayoutRoot = findViewById(R.id.ve_chat_and_content_frame);

        minimizedParams = (LinearLayout.LayoutParams)findViewById(R.id.player_fragment_holder).getLayoutParams();
        fullscreenParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        tabModule = new MainTabModule(propertyDelegate.getSessionUuid(), pager, tabLayout, this.getSupportFragmentManager());

        header = new Header(this, (AppBarLayout)findViewById(R.id.appbar), propertyDelegate.getSessionUuid());

        initFragments();
    }

    /**
     * Fragments are looked up by their class simple name as tag, so after recreation the ones
     * restored by the FragmentManager are reused and only missing ones are added in one
     * transaction.
     */
    private void initFragments()
    {
        final FragmentManager fragmentManager = getSupportFragmentManager();

        PlayerFragment playerFragment = (PlayerFragment) fragmentManager.findFragmentByTag(PlayerFragment.class.getSimpleName());
        ContentAbout contentAbout = (ContentAbout) fragmentManager.findFragmentByTag(ContentAbout.class.getSimpleName());

        // add whichever fragments are missing
        if(playerFragment == null || contentAbout == null)
        {
            FragmentTransaction playerFragmentTransaction = fragmentManager.beginTransaction();

            if(playerFragment == null)
            {
                playerFragment = PlayerFragment.newInstance(propertyDelegate.getSessionUuid(), startData.content);
                playerFragmentTransaction.add(R.id.player_fragment_holder, playerFragment, PlayerFragment.class.getSimpleName());
            }

            if(contentAbout == null)
            {
                contentAbout = ContentAbout.newInstance(propertyDelegate.getSessionUuid(), startData.content);
                playerFragmentTransaction.add(R.id.player_about_holder, contentAbout, ContentAbout.class.getSimpleName());
            }

            // commit changes
            playerFragmentTransaction.commit();
        }

        // Done for both new and restored fragments, because rootContentReloader is fetched again
        // in every onCreate.
        playerFragment.setContentReloader(rootContentReloader);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        DI.getComponent().veAnalytics().trackContentDescriptor(startData.content);
        // Paired with the unsubscribe in onStop; tab module and query controller are also started
        // here and stopped there, so visual changes and queries only run while started.
        playerVisualStateProperty.subscribe(playerVisualStateSubscriber);

        tabModule.onStart();
        contentQueryInfoController.start();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        playerVisualStateProperty.unsubscribe(playerVisualStateSubscriber);

        tabModule.onStop();
        contentQueryInfoController.stop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // Releases the network receiver set up in onPostCreate and the header built in initViews.
        DI.getComponent().getNetworkStateReceiver().destroy(this);
        header.destroy();
        super.onDestroy();

        // The session's chat and social stream data are deleted only when the activity is really
        // finishing, not when it is destroyed for a configuration change.
        if (isFinishing())
        {
            DI.getComponent().chat().delete(propertyDelegate.getSessionUuid());
            DI.getComponent().socialStream().delete(propertyDelegate.getSessionUuid());

        }

        // Passing isFinishing lets the delegate tell a final destroy from a recreation that will
        // reuse the session.
        propertyDelegate.onDestroy(isFinishing());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saves the session id so that propertyDelegate.onCreate restores it on recreation.
        propertyDelegate.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    private boolean isGoingBackground()
    {
        return !isChangingConfigurations();
    }

    @Override
    public void onBackPressed()
    {
        switch (playerVisualState)
        {
            case FULLSCREEN_ONLY:
            case NORMAL:
                super.onBackPressed();
                break;

            // In FULLSCREEN, back writes NORMAL to the property instead of closing; the subscriber
            // then restores the layout, and the next back press closes. FULLSCREEN_ONLY has no
            // normal layout to return to, so it closes.
            case FULLSCREEN:
                playerVisualStateProperty.set(PlayerFragment.PlayerVisualState.NORMAL);
                // back leaves fullscreen instead of closing the activity
                break;

            default:
                super.onBackPressed();
                break;
        }
    }

    @Override
    public void onErrorNotified()
    {
        contentQueryInfoController.errorNotified();
    }

    @Override
    public void onPasswordEntered(final String password)
    {
        contentQueryInfoController.passwordEntered(password);
    }

    @Override
    public void onPasswordCanceled()
    {
        contentQueryInfoController.onPasswordCanceled();
    }

    /**
     * Returns null when no user is logged in.
     */
    public String getEmail()
    {
        return loginState.isLoggedIn() ? loginState.getUser().email : null;
    }

    public ContentDescriptor getContent()
    {
        return startData.content;
    }

    /**
     * Reacts to each change of the shared visual state: both fullscreen states share one layout
     * branch and NORMAL restores the other; the field is updated last, after the layout work.
     */
    class PlayerVisualStateSubscriber implements Subscriber<PlayerFragment.PlayerVisualState> {

        @Override
        public void onPropertyChanged(PlayerFragment.PlayerVisualState property) {
            DI.getComponent().veAnalytics().trackPlayerVisualState(property);
            switch (property)
            {
                case FULLSCREEN_ONLY:
                case FULLSCREEN:
                    // The soft keyboard is hidden before the content frame, which may hold the
                    // focused input, is removed with GONE.
                    final InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(playerRootLayout.getWindowToken(), 0);

                    playerRootLayout.setLayoutParams(fullscreenParams);
                    // Clears the aspect constraint so the holder fills the screen under the
                    // full-size params.
                    playerRootLayout.reset();
                    coordinatorLayoutRoot.setVisibility(View.GONE);

                    systemUiHelper.hide();
                    break;

                case NORMAL:
                    playerRootLayout.setLayoutParams(minimizedParams);
                    // Read as doubles so the ratio is not integer division; e.g. width 16 and
                    // height 9 give an aspect of about 1.78 rather than 1.
                    final double playerNormalWidthRatioConfigure = getResources().getInteger(R.integer.ve_player_normal_width_ratio);
                    final double playerNormalHeightRatioConfigure = getResources().getInteger(R.integer.ve_player_normal_height_ratio);
                    playerRootLayout.setAspectRatio(playerNormalWidthRatioConfigure / playerNormalHeightRatioConfigure);
                    coordinatorLayoutRoot.setVisibility(View.VISIBLE);

                    systemUiHelper.show();

                    break;
            }

            playerVisualState = property;
        }
    }
}
