/*
 * Pull-to-refresh list backed by a loading adapter. Swipe refresh and error retry both call the
 * adapter's reload. The spinner follows the adapter's loading callbacks, and an app bar offset
 * listener allows swipe refresh only when the bar is fully expanded.
 */
package tv.velbedex.contentlist;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import javax.annotation.Nullable;

import tv.velbedex.list.api.ListParam;
import tv.velbedex.velbedex.R;

public class RefreshableContentList extends ContentListBase<ContentListAdapter> implements AppBarLayout.OnOffsetChangedListener ,SwipeRefreshLayout.OnRefreshListener {

    SwipeRefreshLayout refresh;

    public static RefreshableContentList newInstance(ListParam listParam, int layoutResId, int minItemWidthResId) {
        final RefreshableContentList fragment = new RefreshableContentList();
        fragment.setArguments(listParam, layoutResId, minItemWidthResId, null);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Assigned before super.onViewCreated, which creates the adapter, so any loading callbacks
        // raised during that call find the layout set.
        refresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        refresh.setOnRefreshListener(this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected ContentListAdapter createAdapter(Bundle bundle) {
        ListParam listParam = (ListParam) bundle.getSerializable(KEY_LIST_QUERY);
        ContentListAdapter adapter;
        adapter = new ContentListAdapter(listParam, null, this ,this);
        return adapter;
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
        // Posted to the layout's message queue, so the change happens outside the adapter's
        // callback.
        refresh.post(new Runnable() {
            @Override
            public void run() {
                // Shows the spinner only for a load that starts with no items, e.g. 0 items shows
                // it and 20 items does not.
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
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        // The offset callback can come before the view exists, when refresh is still null.
        if (refresh != null) {
            // Offset 0 means the app bar is fully expanded; at any other offset a downward pull is
            // left to the app bar instead of starting a refresh.
            if(i == 0){
                refresh.setEnabled(true);
            }else{

                refresh.setEnabled(false);
            }
        }
    }
}
