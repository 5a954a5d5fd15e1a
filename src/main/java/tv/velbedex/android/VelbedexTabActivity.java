/*
 * Tab activity base that hands each lifecycle, focus and menu callback to an IActivity.Impl
 * helper, so the same behaviour is kept in one helper object rather than in this class. Each
 * lifecycle override calls the superclass first and then the helper, so the helper runs after the
 * framework has created, resumed, paused or stopped the activity. Session and application lookups
 * are answered by the helper as well.
 */
package tv.velbedex.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import tv.velbedex.tabs.TabActivity;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.VelbedexApp;

public abstract class VelbedexTabActivity extends TabActivity implements IActivity {

    /**
     * Created when the activity object is constructed, before any lifecycle callback reaches it.
     */
    private final IActivity.Impl impl = new Impl(this);

    @Override
    public VelbedexApp getVelbedexApplication() {
        return impl.getVelbedexApplication();
    }

    @Override
    public final void onActivityResultForwarder(final int requestCode, final int resultCode, final Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public BroadcasterSession getSession() {
        return impl.getSession();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        impl.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        impl.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        impl.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        impl.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        impl.onPause();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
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
    public boolean isActivityResumed() {
        return impl.isActivityResumed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        impl.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The superclass result is kept and returned unchanged; the helper works on the menu only
        // after the superclass has filled it.
        final boolean res = super.onCreateOptionsMenu(menu);
        impl.onCreateOptionsMenu(menu);
        return res;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
}
