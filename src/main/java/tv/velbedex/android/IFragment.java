/*
 * Defines the fragment-side counterpart of IActivity, with Impl holding the per-fragment state.
 * onAttach records the application, the activity, a Handler and the current thread as the UI
 * thread, and must come before getSession, getAppContext, getUiHandler or runOnUiThread, because
 * those read what it sets. Progress is stored in Impl and forwarded to the host activity when that
 * activity implements IActivity, and it is reapplied on attach. While the fragment is resumed, it
 * is registered as a login listener if it implements one.
 */
package tv.velbedex.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.view.View;

import quince.Optional;
import quince.Preconditions;

import tv.velbedex.ve.remoteservice.data.LoginState;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.VelbedexApp;

public interface IFragment extends IBaseOfIActivityAndIFragment {

    Bundle getArguments();

    void setArguments(Bundle bundle);

    void setRetainInstance(boolean retain);

    View getView();

    InstanceState getState();

    boolean resumed();

    void setState(InstanceState state);

    VelbedexApp getVelbedexApp();

    Context getAppContext();

    Context getContext();

    /** Injects the object's members from the app's object graph. */
    default void inject(Object object) {
        DI.inject(object);
    }

    public static class Impl<T extends IFragment> {
        /**
         * Read from the DI component when Impl is constructed.
         */
        private final LoginState loginState = DI.getComponent().loginState();

        protected final T fragment;
        private Thread uiThread;
        private Handler uiHandler;
        private boolean resumed;
        private boolean inProgress;
        /**
         * Absent until onAttach and again after onDetach.
         */
        private Optional<Activity> activity = Optional.absent();
        private VelbedexApp application;

        protected Impl(T fragment) {
            this.fragment = fragment;
        }

        public static <T extends IFragment> Impl<T> create(T fragment) {
            return new Impl<T>(fragment);
        }

        public void onAttach(Activity activity) {
            application = (VelbedexApp) activity.getApplication();
            this.activity = Optional.of(activity);

            // new Handler() binds to the calling thread's looper. onAttach runs on the main
            // thread, so both fields refer to it.
            uiHandler = new Handler();
            uiThread = Thread.currentThread();
            // Pushes any progress set before attach to the newly attached activity.
            updateProgress();
        }

        public void onDetach() {
            // Only the activity reference is cleared; application, handler and thread stay set.
            activity = Optional.absent();
        }

        public void onCreate(Bundle savedInstanceState) {
            // The bundle is null on a fresh create. If no state was saved under the default key,
            // setState receives null.
            if (savedInstanceState != null) {
                fragment.setState(InstanceState.restore(savedInstanceState));
            }
        }

        public void onSaveInstanceState(Bundle outState) {
            final InstanceState state = fragment.getState();
            if (state != null) {
                state.store(outState);
            }
        }

        public final BroadcasterSession getSession() {
            return getVelbedexApp().getSession();
        }

        public final VelbedexApp getVelbedexApp() {
            return application;
        }

        public final Context getAppContext() {
            // Depends on onAttach having set application.
            return application.getApplicationContext();
        }

        /** The attached activity; null before onAttach and after onDetach. */
        public final Context getContext() {
            return activity.orNull();
        }

        public void inject(Object object) {
            DI.inject(object);
        }

        public void onResume() {
            resumed = true;
            if (fragment instanceof LoginState.LoginStateListener) {
                loginState.addListener((LoginState.LoginStateListener) fragment);
            }
        }

        public void onPause() {
            resumed = false;
            if (fragment instanceof LoginState.LoginStateListener) {
                loginState.removeListener((LoginState.LoginStateListener) fragment);
            }
        }

        public boolean resumed() {
            return resumed;
        }

        /**
         * On the UI thread the runnable runs at once, synchronously; from other threads it is
         * posted. Both paths need onAttach to have set the thread and handler.
         */
        public void runOnUiThread(Runnable runnable) {
            if (Thread.currentThread() != uiThread) {
                uiHandler.post(runnable);
            } else {
                runnable.run();
            }
        }

        public <T extends View> T findViewById(int id) {
            final View view = fragment.getView();
            // Returns null when the fragment has no view. The cast is unchecked, so a wrong T
            // fails in the caller.
            return (T) (view != null ? view.findViewById(id) : null);
        }

        public Handler getUiHandler() {
            // Throws if called before onAttach.
            Preconditions.checkNotNull(uiHandler, "uiHandler is not initialized, yet!");
            return uiHandler;
        }

        public void setProgress(boolean flag) {
            inProgress = flag;
            updateProgress();
        }

        private void updateProgress() {
            // Progress reaches the activity only when one is attached and it implements IActivity;
            // otherwise the value is just kept.
            if(activity.isPresent() && activity.get() instanceof IActivity) {
                ((IActivity)activity.get()).setProgress(inProgress);
            }
        }

        public void disableUpNavigation(ActionBar actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }
}
