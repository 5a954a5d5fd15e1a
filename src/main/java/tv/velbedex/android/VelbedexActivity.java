/*
 * Base activity that hands lifecycle, menu, progress and action-bar work to an IActivity.Impl
 * built in its constructor, mostly after the matching AppCompatActivity method runs. It also gates
 * activity starts on permissions. startActivity and startActivityForResult first ask
 * PermissionUtils whether a request is needed. When handleResult later returns true,
 * onRequestPermissionsResult relaunches the intent kept in PermissionHandlerData, which is carried
 * through the saved instance state. startActivityForResult goes through ActivityStarter, which
 * calls back onActivityStartAllowed for the real start. Facebook app events are switched on and
 * off with resume and pause, and SDKs below Jelly Bean can get a deprecation notice at most every
 * 30 days.
 */
package tv.velbedex.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.appevents.AppEventsLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.VelbedexApp;
import tv.velbedex.velbedex.tagmanager.ActivityStarter;
import tv.velbedex.utils.permissions.PermissionHandlerData;
import tv.velbedex.utils.permissions.PermissionHost;
import tv.velbedex.utils.permissions.PermissionUtils;

public abstract class VelbedexActivity extends AppCompatActivity implements IActivity, ActivityStarter.ActivityStarterListener, PermissionHost {

    private static final Logger logger = LoggerFactory.getLogger(VelbedexActivity.class);

    /**
     * Built in each constructor from the given flags; the no-argument constructor uses Impl's own
     * defaults.
     */
    private final IActivity.Impl<VelbedexActivity> impl;
    /**
     * Survives recreation in the saved instance state under the PermissionHost simple name;
     * PermissionUtils writes and reads it through onSavePermissionHandlerData and
     * onLoadPermissionHandlerData.
     */
    private PermissionHandlerData permissionHandlerData;

    public VelbedexActivity(){
        this.impl = new Impl<>(this);
    }


    protected VelbedexActivity(boolean authRequired) {
        this(authRequired, false, false);
    }

    public VelbedexActivity(boolean authRequired, boolean isBroadcasterActivity, boolean isBrandedApp) {
        this(authRequired, isBroadcasterActivity, isBrandedApp, false);
    }

    public VelbedexActivity(boolean authRequired, boolean isBroadcasterActivity, boolean isBrandedApp,
        boolean activityAllowedOnFloatingService) {
        this.impl = new Impl<>(this, authRequired, isBroadcasterActivity, isBrandedApp, activityAllowedOnFloatingService);
    }

    @Override
    public VelbedexApp getVelbedexApplication() {
        return impl.getVelbedexApplication();
    }

    @Override
    final public void onActivityResultForwarder(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public BroadcasterSession getSession() {
        return impl.getSession();
    }

    @Override
    protected void onCreate(Bundle bundle){
        // Injection runs before super.onCreate, so injected fields are already set while the
        // superclass restores fragments.
        DI.getComponent().inject(this);
        super.onCreate(bundle);
        impl.onCreate(bundle);
        // The same key is read again in onRestoreInstanceState from the same saved bundle.
        if (bundle != null && bundle.containsKey(PermissionHost.class.getSimpleName())) {
            permissionHandlerData = bundle.getParcelable(PermissionHost.class.getSimpleName());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        impl.onPostCreate();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        impl.onSaveInstanceState(outState);
        outState.putParcelable(PermissionHost.class.getSimpleName(), permissionHandlerData);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        impl.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            permissionHandlerData = savedInstanceState.getParcelable(PermissionHost.class.getSimpleName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        impl.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        impl.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        impl.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onResumeAndFocus() {
        impl.onResumeAndFocus();
    }

    @Override
    public void onPauseAndFocus() {
        impl.onPauseAndFocus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        impl.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        impl.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The non-short-circuit | makes impl.onCreateOptionsMenu run even when the superclass
        // returns true; the menu shows if either returns true.
        return super.onCreateOptionsMenu(menu) | impl.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // impl gets the first chance, and the superclass handles the item only when impl returns
        // false.
        boolean optionsItemSelected = impl.onOptionsItemSelected(item);

        if (!optionsItemSelected) {
            optionsItemSelected = super.onOptionsItemSelected(item);
        }

        return optionsItemSelected;
    }

    @Override
    public boolean isActivityResumed() {
        return impl.isActivityResumed();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
    }


    @Override
    public Context getContext() {
        return impl.getContext();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        impl.onDestroy();
    }

    @Override
    public void setProgress(boolean progressOn) {
        impl.setProgress(progressOn);
    }

    protected void enableUpButton(boolean enable) {
        impl.enableUpButton(enable);
    }

    /**
     * Uses an empty title; the int overload turns a string resource into the title before
     * delegating.
     */
    final public void showDoneDiscardActionBar(DoneDiscardListener doneDiscardListener) {
        showDoneDiscardActionBar(doneDiscardListener, "");
    }

    final public void showDoneDiscardActionBar(DoneDiscardListener doneDiscardListener, int titleResourceId) {
        showDoneDiscardActionBar(doneDiscardListener, getString(titleResourceId));
    }

    final public void showDoneDiscardActionBar(DoneDiscardListener doneDiscardListener, CharSequence title) {
        impl.showDoneDiscardActionBar(doneDiscardListener, title);
    }

    final public void hideDoneDiscardActionBar() {
        impl.hideDoneDiscardActionBar();
    }


    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // requestIfNeeded returning true means a permission request is under way, so the intent is
        // not launched now.
        if (!PermissionUtils.requestIfNeeded(this, intent, null)) {
            // ActivityStarter decides whether to proceed and calls onActivityStartAllowed, which
            // goes to the superclass directly; calling this override there would run the checks
            // again.
            new ActivityStarter(this, this, intent, requestCode).launch();
        } else {
            logger.info("permission request is already in progress 1.");
        }
    }

    @Override
    public void onActivityStartAllowed(Intent intent, int requestCode) {
        // super is called so the start bypasses both the permission check and ActivityStarter.
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent) {
        // Unlike startActivityForResult, these two start directly once permissions allow, without
        // ActivityStarter.
        if (!PermissionUtils.requestIfNeeded(this, intent, null)) {
            super.startActivity(intent);
        } else {
            logger.info("permission request is already in progress 2.");
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (!PermissionUtils.requestIfNeeded(this, intent, options)) {
            super.startActivity(intent, options);
        } else {
            logger.info("permission request is already in progress 3.");
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // When handleResult returns true, the intent stored before the request is started again
        // through startActivity, which runs the permission check once more.
        if (PermissionUtils.handleResult(this, requestCode, permissions, grantResults)) {
            PermissionHandlerData handlerData = PermissionUtils.loadHandlerData(this);
            startActivity(handlerData.getIntent(), handlerData.getExtras());
        }
    }

    @Override
    public void onSavePermissionHandlerData(PermissionHandlerData handlerData) {
        permissionHandlerData = handlerData;
    }

    @Override
    public PermissionHandlerData onLoadPermissionHandlerData() {
        return permissionHandlerData;
    }

    protected void updateGoLiveMenuItem() {
        impl.updateGoLiveMenuItem();
    }

    protected void showDeprecatedDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // shown again at most once every 30 days
            boolean showDialog = !(prefs.contains(UNDER_JELLY_BEAN_DEPRECATION)
                    && (System.currentTimeMillis() - prefs.getLong(UNDER_JELLY_BEAN_DEPRECATION, 0) <= 2592000000L));
            // 2592000000 ms is 30 × 86,400,000; with no stored time the dialog shows, and with a
            // time stored 31 days ago the difference exceeds the limit, so it shows again.
            if (showDialog) {
                Fragment dialog = getSupportFragmentManager().findFragmentByTag(UNDER_JELLY_BEAN_DEPRECATION);
                // Skips showing when a dialog under this tag is already added, e.g. one restored
                // after recreation.
                if (dialog == null || !dialog.isAdded()) {
                    new DeprecationDialog().show(getSupportFragmentManager(), UNDER_JELLY_BEAN_DEPRECATION);
                }
            }
        }
    }

    /**
     * Must stay a public static class so the fragment manager can recreate it from its saved
     * state.
     */
    public static class DeprecationDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.under_jelly_bean_deprecation_message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                            // Only a press on OK records the time, so if the dialog goes away any
                            // other way, the next check shows it again.
                            prefs.edit().putLong(UNDER_JELLY_BEAN_DEPRECATION, System.currentTimeMillis()).apply();
                        }
                    })
                    .setCancelable(false)
                    .create();
        }
    }

    /**
     * Serves both as the preferences key for the last acknowledgement time and as the fragment
     * tag.
     */
    protected static final String UNDER_JELLY_BEAN_DEPRECATION = "UNDER_JELLY_BEAN_DEPRECATION";
}
