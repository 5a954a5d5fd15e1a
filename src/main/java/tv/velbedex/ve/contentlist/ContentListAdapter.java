/*
 * Feeds a RecyclerView from the list service with paging. The constructor registers for one list
 * query and asks for a first batch, and the service then calls back with loading, data and error
 * events, annotated for the main thread. Each callback updates the shared isLoading and data
 * state, refreshes the view and forwards the count or error to the state listener. Attaching new
 * items raises the requested count, reload resets the paging counters, and destroy unregisters
 * from the service.
 */
package tv.velbedex.ve.contentlist;

import android.support.annotation.MainThread;

import java.util.Collections;
import java.util.List;

import tv.velbedex.android.hector.OnItemClickListener;
import tv.velbedex.android.hector.list.TypedViewHolder;
import tv.velbedex.list.api.ListApi;
import tv.velbedex.list.api.ListConsumer;
import tv.velbedex.list.api.ListParam;
import tv.velbedex.list.api.ListQueryError;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.ve.di.DI;

public class ContentListAdapter extends ContentListAdapterBase implements ListConsumer {

    /**
     * The number of items requested ahead of the last displayed position.
     */
    private static final int PRECACHED_ITEMS = 10;

    private List<DisplayedContent> data;
    private final ListApi listApi;
    private final DisplayedContent firstItem;
    /**
     * itemsRequested is the highest count asked of the list service so far; lastDisplayedPosition
     * is the furthest attached non-loading position, and paging compares the two.
     */
    private int itemsRequested;
    private int lastDisplayedPosition;

    public ContentListAdapter(ListParam listParam, DisplayedContent firstItem, OnItemClickListener<DisplayedContent> clickListener, AdapterStateListener stateListener) {
        super(listParam, clickListener, stateListener);

        data = Collections.emptyList();
        this.firstItem = firstItem;

        listApi = DI.getComponent().listApi();
        listApi.register(listParam, this);
        // The first request always fires: with both counters at 0, the test 0 > -10 holds and 10
        // items are requested.
        requestMoreItems();
    }

    @MainThread
    @Override
    public void onLoadingStarted() {
        // isLoading is set before notifying so getItemCount and the empty check already see the
        // loading row.
        isLoading = true;
        stateListener.onLoadingStarted(getDataItemCount());
        notifyChanges();
    }

    @MainThread
    @Override
    public void onLoadingStopped() {
        isLoading = false;
        stateListener.onLoadingStopped(getDataItemCount());
        notifyChanges();
    }

    @MainThread
    @Override
    public void onData(List<DisplayedContent> list) {
        // The list replaces the data wholesale; positions are read from it directly in getItem.
        data = list;
        notifyChanges();
    }

    private void notifyChanges() {
        postNotifyDataSetChanged();
        updateEmptyState();
    }

    @MainThread
    public void reload() {
        // Resets the paging counters before the service reloads, so later attachments re-request
        // starting from the first positions.
        lastDisplayedPosition = 0;
        itemsRequested = 0;
        listApi.reload(listParam);
    }

    void requestMoreItems() {
        // Requests again once the furthest attached position passes itemsRequested minus
        // PRECACHED_ITEMS, asking for that position plus ten. Example: with 10 requested,
        // attaching position 1 gives 1 > 0, so 11 are requested; position 2 then gives 2 > 1 and
        // requests 12.
        if (lastDisplayedPosition > itemsRequested - PRECACHED_ITEMS) {
            itemsRequested = lastDisplayedPosition + PRECACHED_ITEMS;
            listApi.request(listParam, itemsRequested);
        }
    }

    @MainThread
    @Override
    public void onError(ListQueryError error) {
        stateListener.onError(error);
    }

    @MainThread
    @Override
    public void onErrorCleared() {
        stateListener.onErrorCleared();
    }

    @Override
    protected DisplayedContent getItem(int position) {
        // With a pinned first item, position 0 is that item and the data is shifted by one, e.g.
        // position 3 reads data index 2.
        return (firstItem != null) ? ((position == 0) ? firstItem : data.get(position - 1)) : data.get(position);
    }

    @Override
    public void onViewAttachedToWindow(TypedViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The loading row is skipped, so its attachment never advances paging.
        if (holder.getItemViewType() != TYPE_LOADING) {
            final int position = holder.getAdapterPosition();
            if (position > lastDisplayedPosition) {
                lastDisplayedPosition = position;
                requestMoreItems();
            }
        }
    }

    @Override
    public int getItemCount() {
        final int itemCount = getDataItemCount();
        // Adds one trailing row for the loading placeholder only while loading with at least one
        // item; with none, no placeholder row is added.
        if (isLoading && itemCount != 0) {
            return itemCount + 1;
        } else {
            return itemCount;
        }
    }

    @Override
    protected int getDataItemCount() {
        // The pinned first item counts as data, so a list holding only that item is not reported
        // empty.
        return (firstItem != null) ? (data.size() + 1) : data.size();
    }

    public void destroy() {
        listApi.unregister(listParam, this);
    }
}
