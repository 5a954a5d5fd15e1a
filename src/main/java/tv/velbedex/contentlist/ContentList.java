/*
 * A list fragment backed by a ContentListAdapter, which can pin a given item at the top of the
 * list. It shows a full-screen loading view only while no items are listed yet.
 */
package tv.velbedex.contentlist;

import android.os.Bundle;
import android.view.View;

import javax.annotation.Nullable;

import tv.velbedex.list.api.ListParam;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.velbedex.R;

public class ContentList extends ContentListBase<ContentListAdapter> {
	protected static final String KEY_FIRST_ITEM = "extra_first_item";

	private View loadingView;

	/**
	 * Same as the four-argument form, with no pinned first item.
	 */
	public static ContentList newInstance(ListParam listParam, int layoutId, int titleId) {
		return newInstance(listParam, layoutId, titleId, null);
	}

	public static ContentList newInstance(ListParam listParam, int layoutId, int titleId, @Nullable DisplayedContent firstItem) {
		ContentList fragment = new ContentList();
		Bundle args = new Bundle();
		// createAdapter reads this back under KEY_FIRST_ITEM; a null value means no pinned item.
		args.putSerializable(KEY_FIRST_ITEM, firstItem);

		fragment.setArguments(listParam, layoutId, titleId, args);

		return fragment;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		// Assigned before calling super, so it is already set if the base setup leads to a loading
		// callback.
		loadingView = view.findViewById(R.id.loading);
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected ContentListAdapter createAdapter(Bundle extra) {
		// Expects the list parameters under the key list_query in the same extra bundle.
		final ListParam listParam = (ListParam) extra.getSerializable("list_query");
		final DisplayedContent firstItem = (DisplayedContent) extra.getSerializable(KEY_FIRST_ITEM);

		return new ContentListAdapter(listParam, firstItem, this, this);
	}

	@Override
	protected void reloadData() {
		adapter.reload();
	}

	@Override
	public void onLoadingStarted(int dataItemCount) {
		// The full-screen loading view appears only when nothing is listed. Once items exist, the
		// adapter's trailing loading row shows progress instead.
		if (dataItemCount == 0) {
			loadingView.setVisibility(View.VISIBLE);
		} else {
			loadingView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoadingStopped(int dataItemCount) {
		loadingView.setVisibility(View.GONE);
	}
}
