/*
 * Adds an immersive flag to the inherited hide flags when the helper runs at level 3.
 */
package tv.velbedex.ve.objects.playerfragment.systemuivis;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * An extension of {@link SystemUiHelperImplJB} that adds the immersive
 * flags at level 3.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class SystemUiHelperImplKK extends SystemUiHelperImplJB {
	SystemUiHelperImplKK(Window window, ActionBar actionBar,
			int level, int flags,
			SystemUiHelper.OnVisibilityChangeListener onVisibilityChangeListener, boolean allowLayoutInUiHidden) {
		super(window, actionBar, level, flags, onVisibilityChangeListener, allowLayoutInUiHidden);
	}

	@Override
	protected int createHideFlags() {
		int flags = super.createHideFlags();
		// Only level 3 changes the result; other levels return the parent's flags unchanged.
		if (mLevel == 3) {
			// The bit with value 2 in mFlags picks the sticky variant. For example, flags 2 gives
			// IMMERSIVE_STICKY, and flags 0 gives IMMERSIVE.
			flags |= ((mFlags & 2) != 0) ?
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : View.SYSTEM_UI_FLAG_IMMERSIVE;
		}
		return flags;
	}
}
