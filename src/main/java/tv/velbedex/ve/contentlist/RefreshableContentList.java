/*
 * List fragment with swipe-to-refresh. A swipe or a retry reloads the paged adapter, the spinner
 * shows while an empty list loads and stops when loading ends, and swiping is enabled only while
 * the app bar is fully expanded (offset 0). It has no pinned first item.
 */
package tv.velbedex.ve.contentlist;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import tv.velbedex.list.api.ListParam;
import tv.velbedex.ve.R;

public class RefreshableContentList extends ContentListBase<ContentListAdapter> implements AppBarLayout.OnOffsetChangedListener, SwipeRefreshLayout.OnRefreshListener {
    SwipeRefreshLayout refresh;

    public static RefreshableContentList newInstance(ListParam params, int layout, int minItemWidthDimensionId) {
        RefreshableContentList fragment = new RefreshableContentList();
        fragment.setArguments(params, layout, minItemWidthDimensionId, null);
        return fragment;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Must run before super.onViewCreated, which creates the adapter whose loading callbacks
        // use refresh.
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        refresh.setOnRefreshListener(this);

        super.onViewCreated(view, savedInstanceState);
    }

    @NonNull
    protected ContentListAdapter createAdapter(Bundle arguments) {
        ListParam query = (ListParam) arguments.getSerializable(KEY_LIST_QUERY);
        return new ContentListAdapter(query, null, this, this);
    }

    @Override
    protected void reloadData() {
        adapter.reload();
    }

    @Override
    public void onRefresh() {
        adapter.reload();
    }

    @Override
    public void onLoadingStarted(final int itemCount) {
        // Posted to the view's queue, so the spinner changes after the current adapter callback
        // returns. Only an empty list shows the spinner.
        refresh.post(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(itemCount == 0);
            }
        });
    }

    @Override
    public void onLoadingStopped(final int itemCount) {
        refresh.post(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(false);
            }
        });
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // refresh is null until the view is created, so earlier offset events are ignored.
        if (refresh != null) {
            if (verticalOffset == 0) {
                refresh.setEnabled(true);
            } else {
                refresh.setEnabled(false);
            }
        }
    }
}
