/*
 * Chooses system UI visibility flags for a helper level. Level 2 and above hides the navigation
 * bar as well as dimming to low profile, while lower levels only dim to low profile.
 */
package tv.velbedex.ve.objects.playerfragment.systemuivis;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * An extension of {@link SystemUiHelperImplHC} that hides the navigation bar
 * from level 2 upwards.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class SystemUiHelperImplICS extends SystemUiHelperImplHC {
    SystemUiHelperImplICS(Window window, ActionBar actionBar,
                                  int level, int flags,
                                  SystemUiHelper.OnVisibilityChangeListener onVisibilityChangeListener, boolean allowLayoutInUiHidden) {
		super(window, actionBar, level, flags, onVisibilityChangeListener, allowLayoutInUiHidden);
	}

	@Override
    protected int createShowFlags() {
    	// Zero clears every visibility flag, which shows all system UI again.
    	return 0;
    }
    
    @Override
    protected int createTestFlags() {
    	// Below level 2 this returns only LOW_PROFILE, because these levels never set
    	// HIDE_NAVIGATION.
    	return mLevel < 2 ? View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }
    
    @Override
    protected int createHideFlags() {
        // For example, level 2 gives LOW_PROFILE combined with HIDE_NAVIGATION, and level 1 gives
        // LOW_PROFILE alone.
        return mLevel >= 2 ? 
        			View.SYSTEM_UI_FLAG_LOW_PROFILE|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION : View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }
}
