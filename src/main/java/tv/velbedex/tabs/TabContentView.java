/*
 * Holds the tab properties that a TabbedView needs for one XML-declared tab page, as a plain
 * FrameLayout container. The attribute constructors read a tag, a display name and a visibility
 * flag from the TabContentView styleable. TabbedView reads these values in onFinishInflate, when
 * it turns each such child into a tab.
 */
package tv.velbedex.tabs;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tv.velbedex.velbedex.R;

public class TabContentView extends FrameLayout {

	//from xml attributes
	private String mTabTag = null;
	private String mTabName = null;
	private boolean mTabVisible = true;
	
	/**
	 * Reads no attributes, so the tag and name stay null and the tab counts as visible.
	 */
	public TabContentView(Context context) {
		super(context);
	}
	
	
	public TabContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initTabProperties(context, attrs);
	}

	public TabContentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initTabProperties(context, attrs);
	}
	

	
	private void initTabProperties(Context context, AttributeSet attrs) {
		 TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TabContentView);
		 
		 // attribute indices: 0 = tag, 1 = name, 2 = visible
		 mTabTag = a.getString(0);
		 mTabName = a.getString(1);
		 mTabVisible = a.getBoolean(2, true);
		 
		 // The TypedArray is released once the three values are copied into fields, so they are
		 // read only this once.
		 a.recycle();
	}
	
	
	public String getTabTag() {
		return mTabTag;
	}
	
	
	public void setTabTag(String tag)
	{
		mTabTag = tag;
	}
	
	public String getTabName() {
		return mTabName;
	}

	/**
	 * Returns the XML flag only; it does not follow later setVisibility calls on this view.
	 */
	public boolean isVisible()
	{
		return mTabVisible;
	}
	
	
	public void setTabName(String mTabName) {
		this.mTabName = mTabName;
	}
	
}
