/*
 * Adds immersive mode for API 19 on top of the hide flags the parent class builds, but only at
 * level 3. At every other level the parent's flags are returned unchanged.
 */
package tv.velbedex.objects.playerfragment.systemuivis;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.view.View;
import android.view.Window;

@TargetApi(19)
class SystemUiHelperImplKK extends SystemUiHelperImplJB {

    SystemUiHelperImplKK(Window window, ActionBar actionBar, int mFlags, int mLevel, SystemUiHelper.OnVisibilityChangeListener mOnVisChangeListener, boolean mShowing) {
        super(window, actionBar, mFlags, mLevel, mOnVisChangeListener, mShowing);
    }

    @Override
    protected int createHideFlags() {
        int flags = super.createHideFlags();

        // level 3 adds immersive mode; flag bit 2 selects the sticky variant
        if (mLevel == 3) {
            // For example, mFlags = 2 adds IMMERSIVE_STICKY and mFlags = 1 adds plain IMMERSIVE.
            flags |= (mFlags & 2) != 0
                    ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    : View.SYSTEM_UI_FLAG_IMMERSIVE;
        }

        return flags;
    }
}
