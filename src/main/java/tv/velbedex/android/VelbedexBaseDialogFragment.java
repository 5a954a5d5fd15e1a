/*
 * Support-library dialog base that hands each lifecycle callback to a shared IFragment.Impl after
 * DialogFragment's own handling. It answers the IFragment queries (session, app, context, resumed
 * state, UI thread, view lookup) by delegating to that impl. When the dialog is shown through a
 * holder activity, the listener set by that activity is asked to close it after dismissal.
 */
package tv.velbedex.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.VelbedexApp;
import tv.velbedex.velbedex.helper.IShowDialogDespiteIncompatibleFragmentManager;
import tv.velbedex.velbedex.helper.OnDialogDismissedHolderActivityCloseListener;

/**
 * Base dialog fragment that forwards lifecycle calls to IFragment.Impl, like VelbedexFragmentCompat
 * does for plain fragments. A dialog shown from a holder activity (FragmentHolderHack) asks it to
 * close once the dialog is dismissed.
 */
public abstract class VelbedexBaseDialogFragment extends DialogFragment implements IFragment,
        IShowDialogDespiteIncompatibleFragmentManager {

    /**
     * Created with this fragment during field initialization, one per instance, before any
     * lifecycle callback can reach it.
     */
    private final IFragment.Impl<VelbedexBaseDialogFragment> impl = IFragment.Impl.create(this);

    /**
     * Stays null unless the holder activity sets it, and then a dismissal closes nothing.
     */
    private OnDialogDismissedHolderActivityCloseListener holderActivityCloseListener;

    @Override
    public void setOnDialogDismissedHolderActivityCloseListener(OnDialogDismissedHolderActivityCloseListener listener) {
        holderActivityCloseListener = listener;
    }

    /**
     * A dialog that only goes away with a configuration change does not close its holder.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getActivity is null once the fragment is detached, and in that case no close request is
        // sent.
        if (holderActivityCloseListener != null && getActivity() != null && !getActivity().isChangingConfigurations()) {
            holderActivityCloseListener.onHolderActivityCloseRequested();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each callback calls super first, so impl sees the fragment in the state the framework
        // has already set up.
        impl.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        impl.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        impl.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        impl.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        impl.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        impl.onDetach();
    }

    @Override
    public final BroadcasterSession getSession() {
        // Final here, so subclasses cannot change where the session comes from.
        return impl.getSession();
    }

    @Override
    public final VelbedexApp getVelbedexApp() {
        return impl.getVelbedexApp();
    }

    @Override
    public Context getAppContext() {
        return impl.getAppContext();
    }

    @Override
    public final boolean resumed() {
        return impl.resumed();
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        impl.runOnUiThread(runnable);
    }

    @Override
    public <T extends View> T findViewById(int resourceId) {
        return impl.findViewById(resourceId);
    }
}
