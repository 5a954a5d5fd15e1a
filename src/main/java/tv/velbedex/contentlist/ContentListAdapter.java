/*
 * Feeds a paged list from the list API into a RecyclerView. The adapter registers itself as the
 * list's consumer, requests items ahead of the furthest row shown, and keeps each delivered list,
 * with an optional pinned item at position 0. Loading and data callbacks update the loading flag,
 * pass item counts to the state listener and schedule a refresh. destroy unregisters the consumer.
 */
package tv.velbedex.contentlist;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import tv.velbedex.android.hector.OnItemClickListener;
import tv.velbedex.android.hector.list.TypedViewHolder;
import tv.velbedex.list.api.ListApi;
import tv.velbedex.list.api.ListConsumer;
import tv.velbedex.list.api.ListParam;
import tv.velbedex.list.api.ListQueryError;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.velbedex.DI;

public class ContentListAdapter extends ContentListAdapterBase implements ListConsumer {
	/**
	 * Number of items requested beyond the furthest attached position.
	 */
	private static final int PRECACHED_ITEMS = 10;
	private final ListApi listApi;
	private final DisplayedContent firstItem;

	/**
	 * Replaced as a whole by each onData call; it stays empty until the first delivery.
	 */
	private List<DisplayedContent> data = Collections.emptyList();

	private int lastDisplayedPosition;
	private int itemsRequested;

	public ContentListAdapter(ListParam listParam, @Nullable DisplayedContent firstItem, OnItemClickListener<DisplayedContent> clickListener, AdapterStateListener stateListener) {
		super(listParam, clickListener, stateListener);

		this.firstItem = firstItem;

		this.listApi = DI.getComponent().listApi();
		listApi.register(listParam, this);

		// With both counters at zero, this asks for the first PRECACHED_ITEMS items right away.
		requestMoreItems();
	}

	@Override
	public void onLoadingStarted() {
		isLoading = true;
		stateListener.onLoadingStarted(getDataItemCount());
		notifyChanges();
	}

	@Override
	public void onLoadingStopped() {
		isLoading = false;
		stateListener.onLoadingStopped(getDataItemCount());
		notifyChanges();
	}

	@Override
	public void onData(List<DisplayedContent> data) {
		this.data = data;
		notifyChanges();
	}

	private void notifyChanges() {
		postNotifyDataSetChanged();
		updateEmptyState();
	}

	public void reload() {
		// Resets the paging counters without making a request. The next attached row above
		// position 0 calls requestMoreItems again.
		lastDisplayedPosition = 0;
		itemsRequested = 0;

		listApi.reload(listParam);
	}

	void requestMoreItems() {
		// Requests only when the furthest shown position comes within PRECACHED_ITEMS of the
		// requested count. For example, with 10 requested, reaching position 1 asks for 11 and
		// position 2 asks for 12.
		if (lastDisplayedPosition > itemsRequested - PRECACHED_ITEMS) {
			itemsRequested = lastDisplayedPosition + PRECACHED_ITEMS ;
			listApi.request(listParam, itemsRequested);
		}
	}

	@Override
	public void onError(ListQueryError error) {
		stateListener.onError(error);
	}

	@Override
	public void onErrorCleared() {
		stateListener.onErrorCleared();
	}

	@Override
	protected DisplayedContent getItem(int position) {
		if (null != firstItem) {
			// With a pinned item, data indices shift by one; position 5 reads data.get(4).
			return position == 0 ? firstItem : data.get(position - 1);
		} else {
			return data.get(position);
		}
	}

	@Override
	public void onViewAttachedToWindow(TypedViewHolder holder) {
		super.onViewAttachedToWindow(holder);

		// The loading row is skipped, so showing it never advances paging.
		if (holder.getItemViewType() != TYPE_LOADING) {
			int position = holder.getAdapterPosition();

			if (position > lastDisplayedPosition) {
				lastDisplayedPosition = position;
				requestMoreItems();
			}
		}
	}

	@Override
	public int getItemCount() {
		int dataItemCount = getDataItemCount();
		// Adds one trailing loading row while loading, but only if items are present; for example,
		// 20 items while loading give 21.
		return isLoading && dataItemCount != 0 ? dataItemCount + 1 : dataItemCount;
	}

	@Override
	protected int getDataItemCount() {
		return null != firstItem ? data.size() + 1 : data.size();
	}

	@Override
	public void destroy() {
		listApi.unregister(listParam, this);
	}
}
