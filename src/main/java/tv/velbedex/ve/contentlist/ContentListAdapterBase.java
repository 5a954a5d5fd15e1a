/*
 * Shared base for the list adapters. It maps each DisplayedContent to one of four view types and
 * picks a view holder layout from the filters in the list query, while subclasses supply the data
 * through getDataItemCount and getItem. It also throttles refreshes: notifyDataSetChanged is held
 * back while updates are blocked and re-posted on the handler while the RecyclerView computes
 * layout. Empty-state changes and loading events go out through AdapterStateListener, which
 * ContentListBase implements.
 */
package tv.velbedex.ve.contentlist;

import android.os.Handler;
import android.support.annotation.AnyThread;
import android.support.annotation.MainThread;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import quince.Preconditions;

import tv.velbedex.android.hector.OnItemClickListener;
import tv.velbedex.android.hector.list.TypedViewHolder;
import tv.velbedex.list.api.ListParam;
import tv.velbedex.list.api.ListQueryError;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.list.api.filter.ChannelScopeFilter;
import tv.velbedex.list.api.filter.ItemTypes;
import tv.velbedex.list.api.filter.UserScopeFilter;
import tv.velbedex.ve.R;
import tv.velbedex.ve.contentlist.viewholder.LiveChannelViewHolder;
import tv.velbedex.ve.contentlist.viewholder.LoadingViewHolder;
import tv.velbedex.ve.contentlist.viewholder.OtherChannelViewHolder;
import tv.velbedex.ve.contentlist.viewholder.UpcomingViewHolder;
import tv.velbedex.ve.contentlist.viewholder.VideoViewHolder;

public abstract class ContentListAdapterBase extends RecyclerView.Adapter<TypedViewHolder> {

    /**
     * View type codes. TYPE_LOADING marks the single placeholder row one past the data.
     */
    protected static final int TYPE_CHANNEL = 1;
    protected static final int TYPE_VIDEO = 2;
    protected static final int TYPE_EVENT = 3;
    protected static final int TYPE_LOADING = 4;

    /**
     * ItemTypes value compared by equals against the query's ItemTypes to choose the live-channel
     * layout for channel items.
     */
    private static final ItemTypes videosOnly = new ItemTypes(false, false, true, false);

    /**
     * Handler bound to the thread that constructs the adapter, used to retry a refresh after the
     * current layout pass.
     */
    private final Handler handler;
    /**
     * updateBlocked is set while the list scrolls; updatePending records that a refresh was
     * skipped meanwhile so allowUpdates can replay it.
     */
    private boolean updateBlocked;
    private boolean updatePending;

    protected final ListParam listParam;
    protected final OnItemClickListener<DisplayedContent> clickListener;
    protected boolean isLoading;

    /**
     * The state of the empty view: visible or not.
     */
    private boolean isEmpty;
    protected final AdapterStateListener stateListener;

    /**
     * Creates a new adapter. It will created the view holders using the {@link ListParam} to determine which
     * kind of view holder to create.
     *
     * @param listQuery     Identifies the list
     * @param clickListener A reaction to the click events
     * @param adapterListener    Receive some information about the adapter
     */

    public ContentListAdapterBase(ListParam listQuery, OnItemClickListener<DisplayedContent> clickListener, AdapterStateListener adapterListener) {
        this.handler = new Handler();
        // isEmpty starts true, so an initial empty result reports nothing and the listener first
        // hears of a change to non-empty.
        this.isEmpty = true;

        this.listParam = Preconditions.checkNotNull(listQuery);
        this.clickListener = Preconditions.checkNotNull(clickListener);
        this.stateListener = Preconditions.checkNotNull(adapterListener);
    }

    public void blockUpdates() {
        updateBlocked = true;
    }

    public void allowUpdates() {
        updateBlocked = false;
        // Any number of refreshes skipped while blocked collapse into one notifyDataSetChanged.
        if (updatePending) {
            updatePending = false;
            postNotifyDataSetChanged();
        }
    }

    @AnyThread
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

    @MainThread
    protected void updateEmptyState() {
        // Empty only when there is no data item and no load is running, so a list that is still
        // loading never shows the empty view. The listener hears only transitions.
        boolean empty = (getDataItemCount() == 0) && (!isLoading);
        if (empty != isEmpty) {
            isEmpty = empty;
            stateListener.onEmptyStateChanged(empty);
        }
    }

    protected TypedViewHolder<?> createChannelHolder(ViewGroup parent, ListParam listQuery) {
        final TypedViewHolder<?> holder;
        final ChannelScopeFilter channelFilter = listQuery.get(ChannelScopeFilter.class);
        final UserScopeFilter userFilter = listQuery.get(UserScopeFilter.class);
        // Either scope filter means a channel's own content list: a channel filter is then
        // required and the holder follows the query's ItemTypes. Without filters, the general live
        // list layout is used.
        if (channelFilter != null || userFilter != null) {
            // a user filter alone is not supported here, a channel filter is required
            if (channelFilter == null) {
                throw new IllegalStateException();
            }
            // there are no live/recorded information, we deal with items within the channel's content list
            holder = createViewHolderForType(parent, listQuery);
        } else {
            // channel, live & offline items expected
            holder = new LiveChannelViewHolder(R.layout.ve_live_list_item, parent, clickListener);
        }
        return holder;
    }

    /**
     * Creates the suitable view holder based on the kind of channels in the list.
     */
    protected TypedViewHolder<?> createViewHolderForType(ViewGroup parent, ListParam listQuery) {
        final TypedViewHolder<?> holder;
        // The query must carry an ItemTypes here, because unless it equals videosOnly its flags
        // are read directly below.
        ItemTypes itemType = listQuery.get(ItemTypes.class);

        if (videosOnly.equals(itemType)) {
            holder = new LiveChannelViewHolder(R.layout.ve_live_channel_item, parent, clickListener);

        } else {
            // some combination of live, offline and event presence
            if (!itemType.includeEvent && (itemType.includeLive || itemType.includeOffline)) {
                // Reached when events are excluded and live or offline items are included, e.g.
                // live only or live plus offline. Every other combination throws below.
                holder = new OtherChannelViewHolder(R.layout.ve_channel_item, parent, clickListener);

            } else {
                // other combinations are not supported
                throw new IllegalStateException();
            }
        }

        return holder;
    }

    protected TypedViewHolder<?> createVideoHolder(ViewGroup parent, ListParam listQuery) {
        final TypedViewHolder<?> holder;
        final ChannelScopeFilter channelFilter = listQuery.get(ChannelScopeFilter.class);
        final UserScopeFilter userFilter = listQuery.get(UserScopeFilter.class);
        // Lists scoped by channel or user use the compact video layout; unscoped lists use the
        // recorded list layout.
        if (channelFilter != null || userFilter != null) {
            holder = new VideoViewHolder(R.layout.ve_video_item, parent, clickListener);
        } else {
            holder = new VideoViewHolder(R.layout.ve_recorded_list_item, parent, clickListener);
        }
        return holder;
    }

    protected TypedViewHolder<?> createEventHolder(ViewGroup parent) {
        return new UpcomingViewHolder(R.layout.ve_upcoming_item, parent, clickListener);
    }

    @MainThread
    @Override
    public void onBindViewHolder(TypedViewHolder holder, int position) {
        // The loading row has no item to bind.
        if (holder.getItemViewType() != TYPE_LOADING) {
            holder.bind(getItem(position));
        }
    }

    @MainThread
    protected abstract int getDataItemCount();

    @MainThread
    protected abstract DisplayedContent getItem(int position);

    @MainThread
    @Override
    public final int getItemViewType(int position) {
        // Positions below the data count take their type from the item, and only Channel, Video
        // and Event are accepted. The position equal to the count is the loading row only while
        // loading, and anything else throws. Example: 5 items while loading give content types for
        // positions 0 to 4 and TYPE_LOADING at 5.
        int dataItemCount = getDataItemCount();
        if (position < dataItemCount) {
            DisplayedContent item = getItem(position);
            switch (item.type) {
                case Channel:
                    return TYPE_CHANNEL;
                case Video:
                    return TYPE_VIDEO;
                case Event:
                    return TYPE_EVENT;
                default:
                    throw new IllegalStateException();
            }
        } else {
            if (isLoading && position == dataItemCount) {
                // loading means that the loading placeholder displayed
                return TYPE_LOADING;
            } else {
                throw new IllegalStateException();
            }
        }
    }

    @MainThread
    @Override
    public TypedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Holders for the three content types depend on listParam, which is fixed at construction,
        // so all holders of one type in an adapter share a layout.
        switch (viewType) {
            case TYPE_CHANNEL:
                return createChannelHolder(parent, listParam);
            case TYPE_VIDEO:
                return createVideoHolder(parent, listParam);
            case TYPE_EVENT:
                return createEventHolder(parent);
            case TYPE_LOADING:
                return new LoadingViewHolder(parent);
            default:
                throw new IllegalStateException();
        }
    }

    public abstract void destroy();

    /**
     * Callbacks from the adapter to its host: empty state, errors, loading with the current data
     * count, and whether the RecyclerView is in a layout pass so that refreshes can be deferred.
     */
    public interface AdapterStateListener {
        void onEmptyStateChanged(boolean empty);

        void onError(ListQueryError errorData);

        void onErrorCleared();

        @MainThread
        void onLoadingStarted(int itemCount);

        void onLoadingStopped(int itemCount);

        boolean isComputingLayout();
    }
}
