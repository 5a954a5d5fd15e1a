/*
 * A TabLayout that tints each tab's icon as it is added. The icon takes the selected text color
 * when its tab is selected and the normal text color otherwise; both are read from TabLayout's own
 * attributes and default to opaque white. An optional highlightedItem attribute selects one tab
 * after construction, and CoordinatorLayout attaches the bottom-navigation behavior by default.
 */
package tv.velbedex.ve.bottomnavbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;

import tv.velbedex.ve.R;
import tv.velbedex.ve.common.ColorTool;

@CoordinatorLayout.DefaultBehavior(BottomNavigationBehavior.class)
public class BottomNavBarView extends TabLayout {

	/**
	 * ColorStateList uses the first state set that matches, so the selected entry must come before
	 * the empty catch-all; the rows pair by index with stateColors.
	 */
	private static final int[][] STATES = {{android.R.attr.state_selected}, {}};
	private final int[] stateColors;
	private final int highlightedItem;

	public BottomNavBarView(Context context){
		this(context, null);
	}
	
	public BottomNavBarView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	
	public BottomNavBarView(Context context, AttributeSet attrs, int defXmlStyle){
		super(context, attrs, defXmlStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ve_BottomBarView, defXmlStyle, 0);
		// This is -1 when the attribute is absent, which turns off the initial selection below.
		highlightedItem = a.getInt(R.styleable.ve_BottomBarView_ve_highlightedItem, -1);
		a.recycle();
		// The tab colors are TabLayout's own attributes, so they are read through its styleable.
		a = context.obtainStyledAttributes(attrs, R.styleable.TabLayout, defXmlStyle, 0);
		stateColors = new int[] {
				a.getColor(R.styleable.TabLayout_tabSelectedTextColor, 0xFFFFFFFF),
				a.getColor(R.styleable.TabLayout_tabTextColor, 0xFFFFFFFF)
				};
		a.recycle();
		
		if(highlightedItem >= 0)
			post(new Runnable() {
				@Override
				public void run() {
					getTabAt(highlightedItem).select();
				}
			});
	}

	@Override
	public void addTab(TabLayout.Tab tab, boolean setSelected) {
		// Both addTab overloads tint the icon, but only the icon present when the tab is added
		// gets tinted.
		tab.setIcon(applyIconTint(tab.getIcon()));
		super.addTab(tab, setSelected);
	}

	@Override
	public void addTab(TabLayout.Tab tab, int position, boolean setSelected) {
		tab.setIcon(applyIconTint(tab.getIcon()));
		super.addTab(tab, position, setSelected);
	}

	private Drawable applyIconTint(Drawable icon) {
		return ColorTool.tintDrawable(icon, new ColorStateList(STATES, stateColors));
	}
}
