/*
 * Shows live, upcoming and recorded stream lists for one category on top of
 * AbstractPhoneListScreen, and lets the user switch category through a pop-up grid. createIntent
 * builds a TabDescriptor with one search-parameter set per tab, all sharing the same filter,
 * category id and search text, and hands it to the base class. Tapping the category icon or label
 * starts QuickToolbarActivity with one item per CategoryResource. Its result is read back as an
 * index into CategoryResource and stored as the inherited category id, and updateUI shows the icon
 * and name matching the current id.
 */
package tv.velbedex.velbedex;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.library.player.data.ListOrder;
import tv.velbedex.library.player.data.PhoneCategory;
import tv.velbedex.library.player.data.searchparams.LiveSearchParameters;
import tv.velbedex.library.player.data.searchparams.RecordedSearchParameters;
import tv.velbedex.library.player.data.searchparams.UpcomingSearchParameters;
import tv.velbedex.list.AbstractPhoneListScreen;
import tv.velbedex.qt.QuickToolbarActivity;
import tv.velbedex.qt.QuickToolbarItem;

public class PhoneListScreen extends AbstractPhoneListScreen {

	public static final String TAG = "ListScreen";
	
	protected ImageView categoryIcon;
	private TextView categoryText;
	/**
	 * Default featured section size passed by both shorter createIntent overloads.
	 */
	public static final int FEATURED_SECTION_SIZE = 3;
	
	@Override
	protected void createLayout () {
		super.createLayout();

		ImageButton velbedexTitleButton = (ImageButton)findViewById(R.id.titlebar_velbedex_icon);
		velbedexTitleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(PhoneDashboard.createIntent(PhoneListScreen.this, true));
			}
		});

		ImageButton searchButton = (ImageButton)findViewById(R.id.btn_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSearchRequested();
			}
		});

		categoryIcon = (ImageView) findViewById(R.id.tabs_filter_image);
		categoryText = (TextView) findViewById(R.id.tabs_filter_text);
		
		View.OnClickListener categorySelectButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Rect bounds = new Rect();
				// 18 dp converted to pixels; at density 2.0 this is 36 px, so the rectangle sent
				// to the toolbar is the icon's on-screen bounds shifted 36 px down.
				int offset = (int)(18 * getResources().getDisplayMetrics().density);
				int[] source = new int[4];
				categoryIcon.getGlobalVisibleRect(bounds);
				source[0] = bounds.left;
				source[1] = bounds.top + offset;
				source[2] = bounds.right;
				source[3] = bounds.bottom + offset;
				
				// Items follow CategoryResource ordinal order, so the index the toolbar returns as
				// selected maps straight back through values() in onActivityResult.
				CategoryResource[] resources = CategoryResource.values();
				List<QuickToolbarItem> items = new ArrayList<QuickToolbarItem>(resources.length);
				for (CategoryResource resource: resources)
					items.add(new QuickToolbarItem(resource.getIconResource(), resource.getNameResource()));
				
				Bundle b = new Bundle();
				b.putParcelableArray("quicktoolbar_items", items.toArray(new QuickToolbarItem[items.size()]));
				b.putIntArray("source_rect", source);
				b.putInt("columns", 3);

				Intent intent = new Intent();
				intent.setClass(PhoneListScreen.this, QuickToolbarActivity.class);
				intent.putExtras(b);
				// Request code 1 is the case handled in onActivityResult.
				startActivityForResult(intent, 1);
			}
		};
		categoryIcon.setOnClickListener(categorySelectButtonClickListener);
		categoryText.setOnClickListener(categorySelectButtonClickListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
		case 1:
			if(data != null){
				Bundle bundle = data.getExtras();
				// Defaults to -1 when the extra is absent, which the check below treats as no
				// selection; a cancelled result or null data also leaves the category unchanged.
				int selected = bundle.getInt("selected", -1);
				if(resultCode == RESULT_OK && selected >= 0){
					// For example, selected 4 gives Gaming, whose id replaces the current
					// category.
					category = CategoryResource.values()[selected].getCategory().getId();
					onChange();
				}
			}
			break;
		}
	}

	@Override
	protected void updateUI(int tabIndex) {
		// Finds the PhoneCategory whose id equals the current category string; if none matches,
		// the icon and label keep their previous content.
		for (PhoneCategory category : PhoneCategory.values()) {
			if (category.getId().equals(this.category)) {
				CategoryResource categoryResource = CategoryResource.get(category);
				categoryIcon.setImageResource(categoryResource.getIconResource());
				// The Featured filter shows the featured name variant, and any other filter shows
				// the plain name.
				categoryText.setText(categoryResource.getNameResource(filter == FilterType.Featured ? true : false));
				break;
			}
		}
	}
	
	public static Intent createIntent(Context context) {
		// Defaults: FilterType.All, the All category, no search tag, a featured section of 3 and
		// the first tab selected.
		return createIntent(context, FilterType.All, PhoneCategory.All.getId(), null, FEATURED_SECTION_SIZE, 0);
	}
	
	public static Intent createIntent(Context context, FilterType filterType, String category, String searchTag) {
		return createIntent(context, filterType, category, searchTag, FEATURED_SECTION_SIZE, 0);
	}
	
	public static Intent createIntent(Context context, FilterType filterType, String category, String searchTag, int featuredSectionSize, int selectedTab) {
		AbstractPhoneListScreen.TabDescriptor tabs = createTabDescriptor(context, filterType, category, searchTag, featuredSectionSize, selectedTab);
		return  AbstractPhoneListScreen.createIntent(context, PhoneListScreen.class, R.layout.listscreen, tabs);
	}

	/**
	 * Builds three tabs in a fixed order: live sorted by popularity, upcoming sorted by
	 * attendance, and recorded sorted by monthly popularity. A non-null searchTag renames the
	 * first tab to shows and the third to videos, while the second keeps its upcoming title.
	 */
	protected static TabDescriptor createTabDescriptor(Context context, FilterType filterType, String category, String searchTag, int featuredSectionSize, int selectedTab) {
		TabDescriptor tabs = new TabDescriptor();
		
		LiveSearchParameters bsp = new LiveSearchParameters();
		bsp.category = category;
		bsp.filter = filterType;
		bsp.searchText = searchTag;
		bsp.order = ListOrder.Live.MOST_POPULAR;

		tabs.addTab(bsp, context.getString(searchTag != null ? R.string.shows_title : R.string.live_title), true, true);
		
		UpcomingSearchParameters usp = new UpcomingSearchParameters();
		usp.category = category;
		usp.filter = filterType;
		usp.searchText = searchTag;
		usp.order = ListOrder.Upcoming.MOST_ATTENDING;

		tabs.addTab(usp, context.getString(R.string.upcoming_title), true, true);
		
		RecordedSearchParameters rsp = new RecordedSearchParameters();
		rsp.category = category;
		rsp.filter = filterType;
		rsp.searchText = searchTag;
		rsp.order = ListOrder.Recorded.MOST_POPULAR_MONTH;

		tabs.addTab(rsp, context.getString(searchTag != null ? R.string.videos_title : R.string.latest_title), true, false);

		// selectedTab is an index into the three tabs added above, with 0 for live.
		tabs.setFeaturedSectionSize(featuredSectionSize);
		tabs.setSelectedTab(selectedTab);
		
		return tabs;
	}
}
