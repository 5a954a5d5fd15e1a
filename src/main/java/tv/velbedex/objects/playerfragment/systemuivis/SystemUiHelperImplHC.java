/*
 * Hides the system UI by setting the decor view's visibility flags. It updates the action bar, the
 * window fullscreen flag and the shared showing state only when the platform reports a change
 * back. Subclasses change the behavior by overriding the three flag builders and the shown and
 * hidden hooks.
 */
package tv.velbedex.objects.playerfragment.systemuivis;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Sets the decor view's system UI visibility and follows its changes; the action bar and the
 * window's fullscreen flag go along with the bars.
 */
@TargetApi(11)
class SystemUiHelperImplHC extends SystemUiHelper.SystemUiHelperImpl implements View.OnSystemUiVisibilityChangeListener {

    final View mDecorView;

    SystemUiHelperImplHC(Window window, ActionBar actionBar, int mFlags, int mLevel, SystemUiHelper.OnVisibilityChangeListener mOnVisChangeListener, boolean mShowing) {
        super(window, actionBar, mFlags, mLevel, mOnVisChangeListener, mShowing);
        mDecorView = window.getDecorView();
        // The helper becomes the decor view's one visibility listener, replacing any listener set
        // before.
        mDecorView.setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    void show() {
        mDecorView.setSystemUiVisibility(createShowFlags());
    }

    @Override
    void hide() {
        mDecorView.setSystemUiVisibility(createHideFlags());
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        // When hide() has set STATUS_BAR_HIDDEN, the callback sees that bit and takes the hidden
        // path. STATUS_BAR_VISIBLE is 0, so show() clears all flags and the shown path follows.
        if ((visibility & createTestFlags()) != 0) {
            onSystemUiHidden();
        } else {
            onSystemUiShown();
        }
    }

    protected void onSystemUiShown() {
        if (mActionBar != null) {
            mActionBar.show();
        }
        mWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setShowing(true);
    }

    protected void onSystemUiHidden() {
        if (mActionBar != null) {
            mActionBar.hide();
        }
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setShowing(false);
    }

    protected int createShowFlags() {
        return View.STATUS_BAR_VISIBLE;
    }

    protected int createHideFlags() {
        return View.STATUS_BAR_HIDDEN;
    }

    protected int createTestFlags() {
        return View.STATUS_BAR_HIDDEN;
    }
}
