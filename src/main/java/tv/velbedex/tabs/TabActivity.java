package tv.velbedex.tabs;

import android.support.v7.app.ActionBar;

/**
 * Base of the tab screens that hold one activity per tab. These screens have the framework's
 * window title, not an AppCompat action bar.
 */
@SuppressWarnings("deprecation")
public abstract class TabActivity extends android.app.TabActivity {

	@Override
	public TabHost getTabHost() {
		return (TabHost) super.getTabHost();
	}

	public ActionBar getSupportActionBar() {
		return null;
	}
}
