package tv.velbedex.objects.playerfragment.systemuivis;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.view.View;
import android.view.Window;

/**
 * Lays the content out behind the bars from level 1 up, so the layout does not jump when they
 * hide, and hides the status bar through the view flags instead of the window flag.
 */
@TargetApi(16)
class SystemUiHelperImplJB extends SystemUiHelperImplICS {

    SystemUiHelperImplJB(Window window, ActionBar actionBar, int mFlags, int mLevel, SystemUiHelper.OnVisibilityChangeListener mOnVisChangeListener, boolean mShowing) {
        super(window, actionBar, mFlags, mLevel, mOnVisChangeListener, mShowing);
    }

    @Override
    protected int createShowFlags() {
        int flags = super.createShowFlags();

        if (mLevel >= 1) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (mLevel >= 2) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            }
        }

        return flags;
    }

    @Override
    protected int createHideFlags() {
        int flags = super.createHideFlags();

        if (mLevel >= 1) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            if (mLevel >= 2) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            }
        }

        return flags;
    }

    @Override
    protected void onSystemUiShown() {
        // Only low profile leaves the action bar to this helper; the other levels hide it
        // together with the bars.
        if (mLevel == 0 && mActionBar != null) {
            mActionBar.show();
        }
        setShowing(true);
    }

    @Override
    protected void onSystemUiHidden() {
        if (mLevel == 0 && mActionBar != null) {
            mActionBar.hide();
        }
        setShowing(false);
    }
}
