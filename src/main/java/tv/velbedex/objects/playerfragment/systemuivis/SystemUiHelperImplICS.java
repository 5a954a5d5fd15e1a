/*
 * Builds the system-UI visibility flag sets used from API 14 on, choosing each set from mLevel.
 * Levels below 2 only dim the bars with LOW_PROFILE, while higher levels also hide the navigation
 * bar.
 */
package tv.velbedex.objects.playerfragment.systemuivis;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.view.View;
import android.view.Window;

@TargetApi(14)
class SystemUiHelperImplICS extends SystemUiHelperImplHC {

    SystemUiHelperImplICS(Window window, ActionBar actionBar, int mFlags, int mLevel, SystemUiHelper.OnVisibilityChangeListener mOnVisChangeListener, boolean mShowing) {
        super(window, actionBar, mFlags, mLevel, mOnVisChangeListener, mShowing);
    }

    @Override
    protected int createShowFlags() {
        // SYSTEM_UI_FLAG_VISIBLE is 0, so showing clears every flag that the hide and test sets
        // can contain.
        return View.SYSTEM_UI_FLAG_VISIBLE;
    }

    @Override
    protected int createTestFlags() {
        int flags;
        // levels below 2 only dim the system bars
        if (mLevel < 2) {
            flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        } else {
            // Unlike the hide set, the test set at level 2 and above leaves out LOW_PROFILE and
            // holds only HIDE_NAVIGATION.
            flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        return flags;
    }

    @Override
    protected int createHideFlags() {
        int flags;
        // levels below 2 only dim the system bars
        if (mLevel < 2) {
            flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        } else {
            flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        return flags;
    }

}
