/*
 * Shows one of three indicator views (loading, empty or error) only while the adapter holds no
 * items, choosing it from the last list state reported through the callback. Both adapter data
 * changes and state callbacks post the same refresh to the main thread, so views are touched there
 * whatever thread reports. setAdapter must run before any refresh, since the refresh reads the
 * adapter's count, and shutdown detaches the observer it registered.
 */
package tv.velbedex.list.utils;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import tv.velbedex.list.adapter.VelbedexBaseAdapter;

public class ListStateManager implements VelbedexBaseAdapter.ListStateCallback {
    VelbedexBaseAdapter.ListState listState;
    VelbedexBaseAdapter<?, ?> adapter;
    View loadingIndicator;
    View errorIndicator;
    View emptyIndicator;
    Button retryButton;

    private DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            uiHandler.post(updateIndicators);
        }
    };

    Handler uiHandler = new Handler(Looper.getMainLooper());

    public ListStateManager(View loadingIndicator, View emptyIndicator, View errorIndicator) {
        // Starting as EMPTY shows the empty view if a refresh runs before any state is reported.
        this.listState = VelbedexBaseAdapter.ListState.EMPTY;
        this.loadingIndicator = loadingIndicator;
        this.emptyIndicator = emptyIndicator;
        this.errorIndicator = errorIndicator;
    }

    public void setAdapter(VelbedexBaseAdapter<?, ?> adapter){
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
    }

    public void shutdown() {
        adapter.unregisterDataSetObserver(observer);
    }

    @Override
    public void onListStateChanged(VelbedexBaseAdapter.ListState newState) {
        listState = newState;
        uiHandler.post(updateIndicators);
    }

    Runnable updateIndicators = new Runnable() {
        public void run() {
            // we display the indicator views while adapter lists are empty
            boolean isEmpty = true;
            boolean showLoading = false;
            boolean showError = false;
            boolean showEmpty = false;

            // check adapters
            if (adapter.getCount() == 0) {
                // For example, a count of 0 with NETWORK_ERROR shows only the error view, while a
                // count of 3 hides all three.
                switch (listState) {
                    case LOADING: showLoading = true; break;
                    case EMPTY: showEmpty = true; break;
                    case NETWORK_ERROR: showError = true; break;
                }
            }
            else isEmpty = false;

            emptyIndicator.setVisibility(showEmpty && isEmpty ? View.VISIBLE : View.GONE);
            loadingIndicator.setVisibility(showLoading && isEmpty ? View.VISIBLE : View.GONE);
            errorIndicator.setVisibility(showError && isEmpty ? View.VISIBLE : View.GONE);
        }
    };
}
