/*
 * Carries the shared lifecycle work for a fragment that implements IFragment, which forwards its
 * attach, create, save, resume and pause callbacks here. onAttach caches the application that
 * getSession and getAppContext later read, so it must run before them. Saved state moves between
 * the Bundle and the fragment through InstanceState. While resumed, a fragment that is also an
 * OnLoginStatusChangedListener stays registered with the session.
 */
package tv.velbedex.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import tv.velbedex.loginmodule.OnLoginStatusChangedListener;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.VelbedexApp;

final class FragmentHelper {

    private final IFragment fragment;
    private boolean resumed;
    /**
     * Null until onAttach runs, so getSession and getAppContext would throw a NullPointerException
     * before then.
     */
    private VelbedexApp application;

    FragmentHelper(IFragment fragment) {
        this.fragment = fragment;
    }

    void onAttach(final Activity activity) {
        application = (VelbedexApp)activity.getApplication();
    }

    void onCreate(final Bundle savedInstanceState) {
        // A null bundle means a fresh start, so nothing is restored.
        if (savedInstanceState != null) {
            fragment.setState(InstanceState.restore(savedInstanceState));
        }
    }

    void onSaveInstanceState(final Bundle outState) {
        final InstanceState state = fragment.getState();
        if (state != null)
            state.store(outState);
    }

    final BroadcasterSession getSession() {
        return getVelbedexApp().getSession();
    }

    final VelbedexApp getVelbedexApp() {
        return application;
    }

    final Context getAppContext() {
        return application.getApplicationContext();
    }

    void onResume() {
        resumed = true;
        if (fragment instanceof OnLoginStatusChangedListener)
            getSession().addOnLoginStatusChangedListener((OnLoginStatusChangedListener)fragment);
    }

    void onPause() {
        resumed = false;
        if (fragment instanceof OnLoginStatusChangedListener)
            getSession().removeOnLoginStatusChangedListener((OnLoginStatusChangedListener)fragment);
    }

    boolean resumed() {
        return resumed;
    }
}
