/*
 * A list fragment base whose lifecycle callbacks each run the ListFragment step first and then the
 * same step on one shared IFragment.Impl. Its session, app, context, view lookup and UI thread
 * calls are answered by that impl. Both startActivity forms end in an ActivityStarter built with
 * this fragment as its listener, and the framework start happens only in onActivityStartAllowed.
 */
package tv.velbedex.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.view.View;

import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.VelbedexApp;
import tv.velbedex.velbedex.tagmanager.ActivityStarter;

/**
 * Base list fragment that forwards lifecycle calls to IFragment.Impl and routes every activity start
 * through ActivityStarter.
 */
public abstract class VelbedexListFragmentCompat extends ListFragment implements IFragment, ActivityStarter.ActivityStarterListener {

    /**
     * Built during construction and given this fragment, so it exists before onAttach and is the
     * one object that every delegating method below shares.
     */
    private final IFragment.Impl<VelbedexListFragmentCompat> impl = IFragment.Impl.create(this);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // call internal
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
    public final BroadcasterSession getSession() {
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
    public void onResume() {
        super.onResume();
        // call internal onResume
        impl.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // call internal onPause
        impl.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // call internal onDetach
        impl.onDetach();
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

    public void disableUpNavigation(ActionBar actionBar) {
        impl.disableUpNavigation(actionBar);
    }

    @Override
    public void startActivity(Intent intent) {
        // A negative request code asks Android for no result, so this acts as a plain start while
        // still passing through ActivityStarter.
        startActivityForResult(intent, -1);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The intent and request code go to ActivityStarter with this fragment as its listener,
        // and this method starts nothing itself.
        new ActivityStarter(getActivity(), this, intent, requestCode).launch();
    }

    @Override
    public void onActivityStartAllowed(Intent intent, int requestCode) {
        // Calls ListFragment's own method, because this class's override would re-enter
        // ActivityStarter.
        super.startActivityForResult(intent, requestCode);
    }
}
