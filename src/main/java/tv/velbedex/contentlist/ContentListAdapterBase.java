/*
 * Base RecyclerView adapter that maps each content item to a channel, video or event row, plus a
 * trailing loading row, and picks row layouts from the list's filters. Subclasses supply the items
 * and the item count. Change notifications go through postNotifyDataSetChanged, which holds them
 * while updates are blocked and reposts them while the RecyclerView computes layout. Empty-state
 * changes reach the AdapterStateListener only when the state flips.
 */
package tv.velbedex.contentlist;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import quince.Preconditions;

import tv.velbedex.android.hector.OnItemClickListener;
import tv.velbedex.android.hector.list.TypedViewHolder;
import tv.velbedex.contentlist.viewholder.LiveChannelViewHolder;
import tv.velbedex.contentlist.viewholder.LoadingViewHolder;
import tv.velbedex.contentlist.viewholder.OtherChannelViewHolder;
import tv.velbedex.contentlist.viewholder.UpcomingViewHolder;
import tv.velbedex.contentlist.viewholder.VideoViewHolder;
import tv.velbedex.list.api.ListParam;
import tv.velbedex.list.api.ListQueryError;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.list.api.filter.ChannelScopeFilter;
import tv.velbedex.list.api.filter.ItemTypes;
import tv.velbedex.list.api.filter.UserScopeFilter;
import tv.velbedex.velbedex.R;

public abstract class ContentListAdapterBase extends RecyclerView.Adapter<TypedViewHolder> {
	/**
	 * Compared by equals in createViewHolderForType; a match selects the live-channel item layout.
	 */
	private static final ItemTypes videosOnly = new ItemTypes(false, false, true, false);

	/**
	 * View type ids returned by getItemViewType and dispatched on in onCreateViewHolder;
	 * TYPE_LOADING marks the trailing progress row.
	 */
	protected static final int TYPE_CHANNEL = 1;
	protected static final int TYPE_VIDEO = 2;
	protected static final int TYPE_EVENT = 3;
	protected static final int TYPE_LOADING = 4;

	/**
	 * Binds to the looper of the thread that builds the adapter, so construction needs a thread
	 * with a Looper.
	 */
	private final Handler handler = new Handler();
	protected final ListParam listParam;
	protected final OnItemClickListener<DisplayedContent> clickListener;
	protected final AdapterStateListener stateListener;
	protected boolean isLoading;

	/**
	 * Starts true, so the first report fires once the list gains items or starts loading.
	 */
	private boolean isEmpty = true;
	private boolean updateBlocked;
	private boolean updatePending;

	public ContentListAdapterBase(ListParam listParam, OnItemClickListener<DisplayedContent> clickListener, AdapterStateListener stateListener) {
		this.listParam = Preconditions.checkNotNull(listParam);
		this.clickListener = Preconditions.checkNotNull(clickListener);
		this.stateListener = Preconditions.checkNotNull(stateListener);
	}

	/**
	 * While blocked, refresh requests are only remembered, and allowUpdates replays them as a
	 * single refresh.
	 */
	public void blockUpdates() {
		updateBlocked = true;
	}

	public void allowUpdates() {
		updateBlocked = false;
		if (updatePending) {
			updatePending = false;
			// All changes made while blocked are merged into one full refresh.
			postNotifyDataSetChanged();
		}
	}

	protected void postNotifyDataSetChanged() {
		if (updateBlocked) {
			updatePending = true;
		} else if (stateListener.isComputingLayout()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					postNotifyDataSetChanged();
				}
			});
		} else {
			notifyDataSetChanged();
		}
	}

	protected void updateEmptyState() {
		// Loading counts as non-empty, so the empty state is not reported while the first page is
		// on its way.
		boolean isEmpty = getDataItemCount() == 0 && !isLoading;

		if (isEmpty != this.isEmpty) {
			this.isEmpty = isEmpty;
			stateListener.onEmptyStateChanged(isEmpty);
		}
	}

	protected TypedViewHolder createChannelHolder(ViewGroup parent, ListParam listparam) {
		TypedViewHolder viewHolder;

		ChannelScopeFilter channelScopeFilter = listparam.get(ChannelScopeFilter.class);
		UserScopeFilter userScopeFilter = listparam.get(UserScopeFilter.class);

		// A user scope without a channel scope throws. A channel scope picks its layout from the
		// item types.
		if ((channelScopeFilter != null) || (userScopeFilter != null)) {
			if (channelScopeFilter != null) {
				viewHolder = createViewHolderForType(parent, listparam);
			} else {
				throw new IllegalStateException();
			}
		} else {
			// In other cases it's a live channel.
			viewHolder = new LiveChannelViewHolder(R.layout.ve_live_list_item, parent, clickListener);
		}
		return viewHolder;
	}

	protected TypedViewHolder createViewHolderForType(ViewGroup parent, ListParam listparam) {
		final TypedViewHolder viewHolder;

		final ItemTypes itemTypes = listparam.get(ItemTypes.class);

		// Requires an ItemTypes filter on the list parameters.
		if (videosOnly.equals(itemTypes)) {
			viewHolder = new LiveChannelViewHolder(R.layout.ve_live_channel_item, parent, clickListener);
		} else if (!itemTypes.includeEvent && (itemTypes.includeLive || itemTypes.includeOffline)) {
			viewHolder = new OtherChannelViewHolder(R.layout.ve_channel_item, parent, clickListener);
		} else {
			throw new IllegalStateException();
		}

		return viewHolder;
	}

	protected TypedViewHolder createVideoHolder(ViewGroup parent, ListParam listparam) {
		TypedViewHolder viewHolder;

		ChannelScopeFilter channelScopeFilter = listparam.get(ChannelScopeFilter.class);
		UserScopeFilter userScopeFilter = listparam.get(UserScopeFilter.class);

		// Lists scoped to a channel or a user use the video item layout; unscoped lists use the
		// recorded-list layout.
		if ((channelScopeFilter != null) || (userScopeFilter != null)) {
			viewHolder = new VideoViewHolder(R.layout.ve_video_item, parent, clickListener);
		} else {
			viewHolder = new VideoViewHolder(R.layout.ve_recorded_list_item, parent, clickListener);
		}
		return viewHolder;
	}

	protected TypedViewHolder createEventHolder(ViewGroup parent) {
		return new UpcomingViewHolder(R.layout.ve_upcoming_item, parent, clickListener);
	}

	@Override
	public void onBindViewHolder(TypedViewHolder holder, int position) {
		// Loading rows carry no item, so binding is skipped for them.
		if (holder.getItemViewType() != TYPE_LOADING) {
			holder.bind(getItem(position));
		}
	}

	protected abstract DisplayedContent getItem(int position);

	@Override
	public final int getItemViewType(int position) {
		int dataSize = getDataItemCount();

		int itemViewType;
		// Positions below the data count take their type from the item. The only other valid
		// position is the one right after the data while loading; for example, 20 items while
		// loading give TYPE_LOADING at position 20.
		if (position < dataSize) {
			switch (getItem(position).type) {
				case Channel:
					itemViewType = TYPE_CHANNEL;
					break;
				case Video:
					itemViewType = TYPE_VIDEO;
					break;
				case Event:
					itemViewType = TYPE_EVENT;
					break;
				default:
					throw new IllegalStateException();
			}
		} else if (isLoading && position == dataSize) {
			itemViewType = TYPE_LOADING;
		} else {
			// Any later position means getItemCount and getDataItemCount disagree.
			throw new IllegalStateException();
		}

		return itemViewType;
	}

	@Override
	public TypedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		TypedViewHolder viewHolder;

		// viewType values come from getItemViewType, so each case matches one of the TYPE
		// constants.
		switch (viewType) {
			case TYPE_CHANNEL:
				viewHolder = createChannelHolder(parent, listParam);
				break;
			case TYPE_VIDEO:
				viewHolder = createVideoHolder(parent, listParam);
				break;
			case TYPE_EVENT:
				viewHolder = createEventHolder(parent);
				break;
			case TYPE_LOADING:
				viewHolder = new LoadingViewHolder(parent);
				break;
			default:
				throw new IllegalStateException();
		}

		return viewHolder;
	}

	/**
	 * Number of content rows, excluding the loading row, which getItemCount in subclasses adds.
	 */
	protected abstract int getDataItemCount();

	/**
	 * Releases whatever the subclass registered; call it when the list is torn down.
	 */
	public abstract void destroy();

	/**
	 * Callbacks from the adapter to its host. isComputingLayout must report whether the
	 * RecyclerView is in a layout pass, so that notifications can be deferred.
	 */
	public interface AdapterStateListener {
		boolean isComputingLayout();
		void onEmptyStateChanged(boolean isEmpty);
		void onError(ListQueryError error);
		void onErrorCleared();
		void onLoadingStarted(int dataItemCount);
		void onLoadingStopped(int dataItemCount);
	}
}
