package tv.velbedex.tabs;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The tab host of the app's tab screens (layout id {@code @android:id/tabhost}); TabSpec and
 * OnTabChangeListener are the framework's.
 */
public class TabHost extends android.widget.TabHost {

	public TabHost(Context context) {
		super(context);
	}

	public TabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
