/*
 * Defines the contract for activities that share behaviour through Impl. An activity forwards its
 * lifecycle and menu callbacks to its Impl, which tracks resume and window focus so
 * onResumeAndFocus and onPauseAndFocus fire once per transition. Impl also keeps the activity
 * registered as a login listener while it is resumed and drives the common options menu, including
 * the refresh spinner, search and go-live items. It can swap the action bar into a done/discard
 * editing view and later restore the display options captured in onPostCreate. That capture means
 * onPostCreate must run before hideDoneDiscardActionBar.
 */
package tv.velbedex.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.VelbedexApp;

/**
 * Most methods match Activity or AppCompatActivity signatures, so an implementing activity gets
 * them from its superclass; the rest it must supply itself.
 */
@TargetApi(11)
public interface IActivity extends IBaseOfIActivityAndIFragment {
    
    boolean isActivityResumed();

    VelbedexApp getVelbedexApplication();
    Context getContext();
    MenuInflater getMenuInflater();
    FragmentManager getFragmentManager();
    ActionBar getSupportActionBar();
    InstanceState getActivityState();

    void setActivityState(InstanceState state);
    void onActivityResultForwarder(int requestCode, int resultCode, Intent data);
    void setProgress(boolean inProgress);
    /**
     * Called by Impl once the activity is both resumed and focused; the implementation must
     * forward to Impl.onResumeAndFocus, or the flag stays false and the callback repeats.
     */
    void onResumeAndFocus();
    void onPauseAndFocus();

    /**
     * T is bound to both Activity and IActivity so Impl can call framework methods and this
     * interface's callbacks on the same object.
     */
    public static final class Impl<T extends Activity & IActivity> {
        private static final Logger logger = LoggerFactory.getLogger(IActivity.class);
        private static final boolean LOG_LIFECYCLE = false;

        final T activity;

        /**
         * Taken from the DI component when Impl is constructed, so the component must already
         * exist at that point.
         */
        private final LoginState loginState = DI.getComponent().loginState();
        private boolean resumed = false;
        private boolean focused = false;
        /**
         * Becomes true only through the activity's forwarded onResumeAndFocus call. It is what
         * stops the resume-and-focus callback from firing twice.
         */
        private boolean resumedAndFocused = false;
        private final boolean enableLogoOnClick;
        private final boolean useRefreshMenuItem;
        private final boolean useSearchMenuItem;
        private final boolean useGoLiveMenuItem;
        private boolean isActionBarCustom = false;
        private DoneDiscardListener listener;
        /**
         * Action bar options as they stood after onCreate; hideDoneDiscardActionBar restores them.
         * The value stays 0 if onPostCreate found no action bar.
         */
        private int displayOptions;
        /**
         * True when the action bar was hidden before editing began, so hideDoneDiscardActionBar
         * hides it again.
         */
        private boolean needsToHideActionBarAfterEdit;

        // menu items
        private MenuItem refreshMenuItem;
        /**
         * Remembered so that a setProgress call made before the menu exists is applied when
         * onCreateOptionsMenu runs.
         */
        private boolean inProgress;
        private MenuItem goLiveMenuItem;

        // refresh menu item
        private Animation refreshAnim;

        /**
         * Defaults: the up button is enabled, and the refresh, search and go-live items are off.
         */
        Impl(T activity) {
            this(activity, true, false, false);
        }

        Impl(T activity, boolean enableLogoOnClick, boolean useRefreshMenuItem, boolean useSearchMenuItem, boolean useGoLiveMenuItem) {
            this.activity = activity;

            logEnter("constructor");

            this.enableLogoOnClick = enableLogoOnClick;
            this.useRefreshMenuItem = useRefreshMenuItem;
            this.useSearchMenuItem = useSearchMenuItem;
            this.useGoLiveMenuItem = useGoLiveMenuItem;
        }

        Impl(T activity, boolean enableLogoOnClick, boolean useRefreshMenuItem, boolean useSearchMenuItem) {
            this(activity, enableLogoOnClick, useRefreshMenuItem, useSearchMenuItem, false);
        }

        private final void logEnter(String method) {
        }

        final BroadcasterSession getSession() {
            return activity.getVelbedexApplication().getSession();
        }

        /**
         * The application is initialised before the action bar is touched. The up button follows
         * enableLogoOnClick.
         */
        final void onCreate(Bundle savedInstanceState) {
            logEnter("onCreate");
            activity.getVelbedexApplication().initApplication(false);
            activity.getSupportActionBar();
            enableUpButton(enableLogoOnClick);
        }

        /**
         * Runs after onCreate has set the up button, so the captured options include that setting.
         */
        protected final void onPostCreate() {
            logEnter("onPostCreate");
            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                displayOptions = actionBar.getDisplayOptions();
            }
        }

        /**
         * The action bar can be null, for example under a theme without one; the call then does
         * nothing.
         */
        protected final void enableUpButton(boolean enableLogoOnClick) {
            if (activity.getSupportActionBar() != null) {
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(enableLogoOnClick);
            }
        }

        final void onSaveInstanceState(Bundle outState) {
            logEnter("onSaveInstanceState");

            // A null state leaves the bundle untouched.
            InstanceState state = activity.getActivityState();
            if (state != null) {
                state.store(outState);
            }
        }

        final void onRestoreInstanceState(Bundle savedInstanceState) {
            logEnter("onRestoreInstanceState");

            // Stores whatever is under the default key, which is null if nothing was saved there.
            activity.setActivityState(InstanceState.restore(savedInstanceState));
        }

        final void onResume() {
            logEnter("onResume");

            resumed = true;

            DI.getComponent().analytics().onActivityResumed(activity);

            // Covers the case where focus arrived first, or stayed on across a pause.
            // onPauseAndFocus cleared resumedAndFocused, focused is still true, so the callback
            // fires here instead of waiting for a focus change.
            if (focused && !resumedAndFocused) {
                activity.onResumeAndFocus();
            }

            // The activity is registered only while resumed and removed in onPause, so login
            // changes reach it only in that window.
            if (activity instanceof LoginState.LoginStateListener) {
                loginState.addListener((LoginState.LoginStateListener) activity);
            }
        }

        final void onResumeAndFocus() {
            resumedAndFocused = true;
        }

        /**
         * Focus and resume can arrive in either order, and whichever comes second fires the
         * callback. Losing focus alone never calls onPauseAndFocus; only onPause does.
         */
        final void onWindowFocusChanged(boolean hasFocus) {
            focused = hasFocus;
            if (hasFocus && resumed && !resumedAndFocused) {
                activity.onResumeAndFocus();
            }
        }

        final void onPauseAndFocus() {
            resumedAndFocused = false;
        }

        final void onPause() {
            logEnter("onPause");

            resumed = false;

            // Fires only if the resume-and-focus callback fired, so the two callbacks stay paired.
            if (resumedAndFocused) {
                activity.onPauseAndFocus();
            }

            if (activity instanceof LoginState.LoginStateListener) {
                loginState.removeListener((LoginState.LoginStateListener) activity);
            }
        }

        final void onStart() {
            logEnter("onStart");
        }

        final void onStop() {
            logEnter("onStop");
        }

        final void onDestroy() {
            logEnter("onDestroy");
        }

        final boolean isActivityResumed() {
            return resumed;
        }

        /**
         * Does nothing until the menu has been created. Afterwards the item is visible only if
         * this activity enables it and the camera is usable.
         */
        protected final void updateGoLiveMenuItem() {
            if (goLiveMenuItem != null) {
                goLiveMenuItem.setVisible(useGoLiveMenuItem && HWDep.isCameraUsable(activity));
            }
        }

        public final VelbedexApp getVelbedexApplication() {
            return (VelbedexApp) activity.getApplication();
        }

        public final Context getContext() {
            return activity;
        }

        /**
         * Both menus are always inflated, and the flags decide which items show. Returning false,
         * when no flag is set and the bar is not custom, keeps the menu from being displayed.
         */
        public final boolean onCreateOptionsMenu(Menu menu) {
            logEnter("onCreateOptionsMenu");

            activity.getMenuInflater().inflate(R.menu.phone_common, menu);

            activity.getMenuInflater().inflate(R.menu.broadcast_menu, menu);

            refreshMenuItem = menu.findItem(R.id.menu_refresh);
            final boolean show = useRefreshMenuItem || useSearchMenuItem || useGoLiveMenuItem || isActionBarCustom;
            refreshMenuItem.setVisible(useRefreshMenuItem);
            menu.findItem(R.id.menu_search).setVisible(useSearchMenuItem);
            goLiveMenuItem = menu.findItem(R.id.menu_broadcast);
            updateGoLiveMenuItem();

            if (useRefreshMenuItem) {
                // Any old spinner animation on a reused action view is stopped before the
                // animation is reloaded.
                if (MenuItemCompat.getActionView(refreshMenuItem) != null) {
                    MenuItemCompat.getActionView(refreshMenuItem).clearAnimation();
                }
                refreshAnim = AnimationUtils.loadAnimation(activity, R.anim.rotate_infinite_360);
                // Reapplies the remembered progress to the new menu item.
                setProgress(inProgress);
            }

            // In editing mode every item inflated so far is hidden, and the discard item is
            // inflated afterwards so it alone stays visible.
            if (isActionBarCustom) {
                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setVisible(false);
                }
                activity.getMenuInflater().inflate(R.menu.discard, menu);
            }
            return show;
        }

        /**
         * Discard is honoured only in editing mode, where showDoneDiscardActionBar has set the
         * listener. Home acts as back. false lets other handlers see the item.
         */
        public final boolean onOptionsItemSelected(MenuItem item) {
            if (isActionBarCustom && item.getItemId() == R.id.discard) {
                listener.onDiscard();
                return true;
            }

            if (item.getItemId() == android.R.id.home) {
                activity.onBackPressed();
                return true;
            }
            return false;
        }

        /**
         * The spinner is installed only when no action view exists, so repeated true calls do not
         * restart it. A false call removes both the animation and the view.
         */
        public final void setProgress(boolean flag) {
            inProgress = flag;
            if (refreshMenuItem != null && useRefreshMenuItem) {
                if (inProgress) {
                    if (MenuItemCompat.getActionView(refreshMenuItem) == null) {
                        MenuItemCompat.setActionView(refreshMenuItem, R.layout.spinning_refresh_image_view);
                        ((ImageView) MenuItemCompat.getActionView(refreshMenuItem)).startAnimation(refreshAnim);
                    }
                } else {
                    if (MenuItemCompat.getActionView(refreshMenuItem) != null) {
                        MenuItemCompat.getActionView(refreshMenuItem).clearAnimation();
                        MenuItemCompat.setActionView(refreshMenuItem, null);
                    }
                }
            }
        }

        public final void showDoneDiscardActionBar(DoneDiscardListener listener, CharSequence title) {
            final ActionBar actionBar = activity.getSupportActionBar();
            this.listener = listener;
            // OR-ed with the old flag so a second call while editing keeps it. For example, the
            // bar is hidden, the first call sets true and shows it, and the second call sees it
            // showing but keeps true.
            this.needsToHideActionBarAfterEdit = (!actionBar.isShowing()) || needsToHideActionBarAfterEdit;

            if (needsToHideActionBarAfterEdit) {
                actionBar.show();
            }

            final View actionBarView = ((LayoutInflater) actionBar.getThemedContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.actionbar_done_layout, null);
            final View doneButton = actionBarView.findViewById(R.id.actionbar_done);
            doneButton.setOnClickListener(doneClickListener);
            TextView textView = (TextView) actionBarView.findViewById(R.id.done_layout_title);
            textView.setText(title);
            // The mask turns on only the custom view and turns off up, home and title.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setCustomView(actionBarView);
            isActionBarCustom = true;
            callInvalidateOptionsMenu();
        }

        public final void hideDoneDiscardActionBar() {
            final ActionBar actionBar = activity.getSupportActionBar();
            if (needsToHideActionBarAfterEdit) {
                actionBar.hide();
            }
            needsToHideActionBarAfterEdit = false;
            // Restores the options captured in onPostCreate, undoing the mask set when editing
            // began.
            actionBar.setDisplayOptions(displayOptions);
            isActionBarCustom = false;
            listener = null;
            callInvalidateOptionsMenu();
        }

        /**
         * Below Honeycomb the support call is used; otherwise the framework method is used.
         */
        private void callInvalidateOptionsMenu() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ((AppCompatActivity) activity).supportInvalidateOptionsMenu();
            } else {
                activity.invalidateOptionsMenu();
            }
        }

        /**
         * Reads the listener at click time, so it sees whichever listener showDoneDiscardActionBar
         * stored most recently.
         */
        private View.OnClickListener doneClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDone();
            }
        };

    }

    interface DoneDiscardListener {
        void onDone();
        void onDiscard();
    }
}
