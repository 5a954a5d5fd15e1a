/*
 * Shows a refreshable content list under a toolbar and a filter view, and replaces the list
 * fragment when the filter reports a different ListParam. The current ListParam is kept in
 * instance state, so a recreated activity does not rebuild a list for an unchanged filter. The
 * filter listener is set in onPostCreate, after onCreate has built the views, and the network
 * state receiver is set up in onCreate and torn down in onDestroy. contentList follows whichever
 * list fragment is attached and also serves as the app bar offset listener.
 */
package tv.velbedex.ve;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import tv.velbedex.contentlist.RefreshableContentList;
import tv.velbedex.filter.FilterView;
import tv.velbedex.list.CategorySelectorFragmentCompat;
import tv.velbedex.list.api.ListParam;
import tv.velbedex.objects.base.CustomActivity;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class BrowseActivity extends CustomActivity implements FilterView.ChangeListener {
	private static final String LIST_PARAM_KEY = "CurrentListParamKey";

	private RefreshableContentList contentList;
	private ListParam currentListParam;
	private AppBarLayout appBarLayout;

	/**
	 * Carries no extras, so the category-change branch in onCreate is skipped.
	 */
	public static Intent createIntent(Context context) {
		return new Intent(context, BrowseActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ve_browse_activity);
		// Opened by a pick in the fly-in menu: the list starts on the menu's kept category.
		if (getIntent().getBooleanExtra("CategoryChangeFromIntent", false)) {
			((FilterView) findViewById(R.id.content_filter)).setCategory(CategorySelectorFragmentCompat.getCategory().id);
		}

		appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
		if (savedInstanceState != null) {
			// Restored so that updateContent compares later filter changes against the param
			// already shown.
			currentListParam = (ListParam) savedInstanceState.getSerializable(LIST_PARAM_KEY);
		}

		initDrawer();
		DI.getComponent().getNetworkStateReceiver().init(this);
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		// Also catches list fragments restored by the fragment manager, not only ones built by
		// changeContent.
		if (fragment instanceof RefreshableContentList) {
			contentList = (RefreshableContentList) fragment;
		}
		super.onAttachFragment(fragment);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		initFilter();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Holds null if the filter has not reported a change yet.
		outState.putSerializable(LIST_PARAM_KEY, currentListParam);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		DI.getComponent().getNetworkStateReceiver().destroy(this);
		super.onDestroy();
	}

	private void initDrawer() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	private void changeContent(ListParam listParam) {
		// A new fragment each time, replacing whatever occupies the content_list container.
		contentList = RefreshableContentList.newInstance(listParam, R.layout.ve_browse_list, R.dimen.ht_min_listitem_width);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_list, contentList).commit();
	}

	private void updateContent(ListParam listParam) {
		// The listener is removed from the list that is current before replacement and added to the
		// one that is current after it.
		appBarLayout.removeOnOffsetChangedListener(contentList);
		// currentListParam is null before the first change, and equals with null gives false, so
		// the first report always builds a list.
		if (!listParam.equals(currentListParam)) {
			currentListParam = listParam;
			changeContent(currentListParam);
		}
		appBarLayout.addOnOffsetChangedListener(contentList);
	}

	private void initFilter() {
		FilterView filterView = (FilterView) findViewById(R.id.content_filter);
		// Every filter report then goes through onChange into updateContent.
		filterView.setListener(this);
	}

	@Override
	public void onChange(ListParam listParam) {
		updateContent(listParam);
	}
}
