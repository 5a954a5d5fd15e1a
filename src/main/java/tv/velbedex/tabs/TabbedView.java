/*
 * Lays out a tab strip above a shared content frame, both inflated from tab_buttons_layout, and
 * switches which content view is shown. Each tab is a TabItem that pairs a content view with an
 * inflated TabButton. Tabs come either from TabContentView children, which are moved into the
 * content frame in onFinishInflate, or from createTabItem at runtime. A click reads the button's
 * Integer tag, which is the tab's index in mTabs, and calls setActiveTab. That call swaps
 * visibility and button state, notifies the listener and logs an analytics event. View ids come
 * from a static tag-to-id table shared by every instance.
 */
package tv.velbedex.tabs;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tv.velbedex.velbedex.R;
import tv.velbedex.utils.Flurry;

public class TabbedView extends LinearLayout implements View.OnClickListener
{

	private static final String TAG = "TabbedView";

	private Context mContext = null;

	/**
	 * Index into mTabs of the shown tab; -1 means none has been activated yet.
	 */
	private int mActiveTab = -1;
	/**
	 * Taken from the tabs_default_active attribute; -1 leaves every tab hidden after inflation.
	 */
	private int mDefaultTab = -1;

	private TabEventListener mTabListener = null;

	private ArrayList<TabItem> mTabs = new ArrayList<TabItem>(3);

	/**
	 * mIdx is the tab's position in mTabs at creation, and it matches the Integer tag set on its
	 * button.
	 */
	public class TabItem
	{

		private TabbedView mParent = null;
		private View mView = null;
		private TabButton mButton = null;
		private String mTag = "";
		private int mIdx = -1;

		public TabItem(TabbedView parent, int idx, View v, TabButton b, String tag)
		{
			mParent = parent;
			mView = v;
			mButton = b;
			mTag = tag;
			mIdx = idx;
		}

		public View getView()
		{
			return mView;
		}

		public TabButton getButton()
		{
			return mButton;
		}

		public String getTag()
		{
			return mTag;
		}

		public int getIdx()
		{
			return mIdx;
		}

		public void activate()
		{
			mParent.setActiveTab(this);
		}

		@Override
		public String toString()
		{
			return MoreObjects.toStringHelper(this).add("tag", mTag).add("idx", mIdx).toString();
		}

	}

	/**
	 * Hands out view ids from two fixed pools of ten and remembers them per tag in static maps, so
	 * a tag keeps its id across every TabbedView in the process. For example, tags "a", "b", "a"
	 * get tab_button_1, tab_button_2 and then tab_button_1 again. An eleventh distinct tag indexes
	 * past the array and throws ArrayIndexOutOfBoundsException.
	 */
	private static class Buttonresource
	{
		private final static int tabButtonIDs[] = { R.id.tab_button_1, R.id.tab_button_2, R.id.tab_button_3, R.id.tab_button_4, R.id.tab_button_5, R.id.tab_button_6, R.id.tab_button_7, R.id.tab_button_8, R.id.tab_button_9, R.id.tab_button_10 };
		private final static int tabContentIDs[] = { R.id.tab_content_1, R.id.tab_content_2, R.id.tab_content_3, R.id.tab_content_4, R.id.tab_content_5, R.id.tab_content_6, R.id.tab_content_7, R.id.tab_content_8, R.id.tab_content_9,
				R.id.tab_content_10 };

		private static int buttonIdx = 0;
		private static int contentIdx = 0;

		private final static HashMap<String, Integer> buttonTable = new HashMap<String, Integer>();
		private final static HashMap<String, Integer> contentTable = new HashMap<String, Integer>();

		public static int getButtonID(String tag)
		{
			Integer ret = buttonTable.get(tag);
			if (ret == null)
			{
				ret = tabButtonIDs[buttonIdx];
				buttonTable.put(tag, ret);
				buttonIdx++;
			}

			return ret;
		}

		public static int getContentID(String tag)
		{
			Integer ret = contentTable.get(tag);
			if (ret == null)
			{
				ret = tabContentIDs[contentIdx];
				contentTable.put(tag, ret);
				contentIdx++;
			}

			return ret;
		}

		/**
		 * Overwrites the tag's entry without advancing contentIdx.
		 */
		public static void registerContentID(int id, String tag)
		{
			contentTable.put(tag, id);
		}

	}

	public TabbedView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this places the button strip and tab_content_layout before the XML
		// children, which onFinishInflate then moves away.
		li.inflate(R.layout.tab_buttons_layout, this);

		initDefaultActiveIdx(attrs);
	}

	private void initDefaultActiveIdx(AttributeSet attrs)
	{
		// Read from the app's resource namespace; a missing attribute yields -1.
		int attrValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/tv.velbedex.velbedex", "tabs_default_active", -1);
		mDefaultTab = attrValue;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		//Make a list with all of the XML tab elements
		ArrayList<TabContentView> childList = new ArrayList<TabContentView>();
		// Children are collected first because addTabItem removes each one from this layout, which
		// would shift getChildAt indices during the loop.
		for (int i = 0; i < this.getChildCount(); ++i)
		{
			View child = this.getChildAt(i);
			if (child instanceof TabContentView)
			{
				childList.add((TabContentView)child);
			}
		}

		//create tab items for the XML-declared tab contents
		for (TabContentView childTab : childList)
		{
			// -1 is View.NO_ID, so an XML tab without an id gets a pooled id for its tag;
			// otherwise its XML id is recorded under the tag.
			if (childTab.getId() == -1)
			{
				childTab.setId(Buttonresource.getContentID(childTab.getTabTag()));
			}
			else
			{
				Buttonresource.registerContentID(childTab.getId(), childTab.getTabTag());
			}

			addTabItem(childTab.getTabName(), childTab, childTab.getTabTag(), -1, childTab.isVisible());
		}

		// Applied only after every XML tab exists; an index at or past the tab count throws from
		// mTabs.get.
		if (mDefaultTab >= 0)
		{
			setActiveTab(mDefaultTab);
		}

	}

	public void setTabListener(TabEventListener listener)
	{
		mTabListener = listener;
	}

	public TabItem createTabItem(String name, String tag)
	{
		return createTabItem(name, tag, -1);
	}

	/**
	 * tabPosition -1 appends the button; any other value inserts the button there, but the tab's
	 * index is still mTabs.size(), so the strip order and the index can differ.
	 */
	public TabItem createTabItem(String name, String tag, int tabPosition)
	{
		FrameLayout newView = new FrameLayout(mContext);

		newView.setId(Buttonresource.getContentID(tag));
		return addTabItem(name, newView, tag, tabPosition, true);
	}

	private TabItem addTabItem(String name, View view, String tag, int tabPosition, boolean isVisible)
	{
		FrameLayout rootTabLayout = (FrameLayout)this.findViewById(R.id.tab_content_layout);
		android.widget.FrameLayout.LayoutParams fllp = new android.widget.FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		// A view can have only one parent, so it is detached before being added to the content
		// frame.
		if (view.getParent() != null)
		{
			((ViewGroup)(view.getParent())).removeView(view);
		}
		
		rootTabLayout.addView(view, fllp);
		// Content stays hidden until setActiveTab shows it.
		view.setVisibility(GONE);

		LinearLayout tabholder = (LinearLayout)this.findViewById(R.id.linearLayout_tabButtons);
		LayoutInflater li = LayoutInflater.from(mContext);
		TabButton tabButton = (TabButton)li.inflate(R.layout.tab_button_layout, null, false);
		
		if (tabPosition == -1)
		{
			tabholder.addView(tabButton);
		}
		else
		{
			tabholder.addView(tabButton, tabPosition);
		}

		tabButton.setText(name);

		tabButton.setOnClickListener(this);
		tabButton.setId(Buttonresource.getButtonID(tag));

		// Read before mTabs.add, so it equals the new item's list position.
		int index = mTabs.size();
		tabButton.setTag(index);

		TabItem tabItem = new TabItem(this, index, view, tabButton, tag);

		// Hiding also sets the button to GONE, so the tab can't be clicked until showTab.
		if (!isVisible)
		{
			hideTab(tabItem);
		}
		mTabs.add(tabItem);
		return tabItem;
	}

	public void setActiveTab(int tabId)
	{
		// Negative ids throw IllegalArgumentException; ids too large throw from mTabs.get.
		Preconditions.checkArgument(tabId >= 0);

		// Reselecting the active tab returns early, with no listener call or analytics event.
		if (mActiveTab == tabId)
		{
			return;
		}

		TabItem newTabItem = mTabs.get(tabId);
		View newTabView = newTabItem.getView();
		if (newTabView != null)
		{
			newTabView.setVisibility(VISIBLE);
		}

		TabItem oldTabItem = null;

		if (mActiveTab >= 0)
		{

			oldTabItem = mTabs.get(mActiveTab);
			View oldTabView = oldTabItem.getView();
			if (oldTabView != null)
			{
				oldTabView.setVisibility(GONE);
			}
			oldTabItem.getButton().setTabChecked(false);
		}

		// Runs before the new button is checked and before mActiveTab changes, so getActiveTab
		// inside the callback still returns the old index.
		notifyChanged(oldTabItem, newTabItem);
		newTabItem.getButton().setTabChecked(true);

		mActiveTab = tabId;

		Map<String, String> params = new HashMap<String, String>();
		params.put("tab_text", newTabItem.getButton().getText().toString());
		params.put("tab_tag", newTabItem.getTag());
		Flurry.event(Flurry.Event.TabSelected, params);
	}

	public int getActiveTab()
	{
		return mActiveTab;
	}

	public void setActiveTab(TabItem tabItem)
	{
		setActiveTab(tabItem.getIdx());
	}

	public void hideTab(String tabTag)
	{
		// An unknown tag makes findTabByTag return null, which fails in the static overload.
		hideTab(findTabByTag(tabTag));
	}

	/**
	 * Does not touch mActiveTab, so a hidden active tab is still reported as active.
	 */
	public static void hideTab(TabItem tabItem)
	{
		tabItem.getButton().setVisibility(View.GONE);
		tabItem.getView().setVisibility(View.GONE);
	}

	public void showTab(String tabTag)
	{
		showTab(findTabByTag(tabTag));
	}

	public void showTab(TabItem tabItem)
	{
		tabItem.getButton().setVisibility(View.VISIBLE);
		// Only the active tab's content is shown again; other content stays GONE until activated.
		if (getActiveTab() == tabItem.getIdx())
		{
			tabItem.getView().setVisibility(View.VISIBLE);
		}
	}

	private void notifyChanged(TabItem from, TabItem to)
	{
		if (from != null)
		{
			from.getButton().setTypeface(null, Typeface.NORMAL);
		}

		to.getButton().setTypeface(null, Typeface.BOLD);

		if (mTabListener != null)
		{
			mTabListener.onTabChanged(from, to);
		}

	}

	public TabItem getTabAt(int tabId)
	{
		return mTabs.get(tabId);
	}

	@Override
	public void onClick(View v)
	{
		if (v instanceof TabButton)
		{
			// The Integer tag was set in addTabItem and is the tab's index in mTabs.
			setActiveTab((Integer)v.getTag());
			Log.d(TAG, "onClick " + v.getId());
		}
	}

	public TabItem findTabByTag(String tag)
	{
		for (TabItem tab : mTabs)
		{
			// Returns the first match in insertion order, or null when no tag matches.
			if (tab.getTag().equals(tag))
			{
				return tab;
			}
		}

		return null;
	}
}
