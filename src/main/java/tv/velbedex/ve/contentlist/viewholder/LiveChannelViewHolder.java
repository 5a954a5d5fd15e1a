/*
 * Fills one list row from a DisplayedContent's channel: the title, then either a visible live
 * badge with a formatted viewer count or a hidden badge with an off-air label, then the thumbnail.
 * The constructor looks up the child views and the injected image loader once, so each bind call
 * only writes to them.
 */
package tv.velbedex.ve.contentlist.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import quince.MoreObjects;
import quince.Optional;

import tv.velbedex.android.hector.ImageLoader;
import tv.velbedex.android.hector.OnItemClickListener;
import tv.velbedex.android.hector.list.TypedViewHolder;
import tv.velbedex.api.data.ChannelStats;
import tv.velbedex.api.data.ChannelStatus;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.ve.R;
import tv.velbedex.ve.di.DI;

public class LiveChannelViewHolder extends TypedViewHolder<DisplayedContent> {
    private final ImageLoader imageLoader;
    private final ImageView thumbnail;
    private final TextView title;
    private final View liveBadge;
    private final TextView viewers;

    public LiveChannelViewHolder(int type, ViewGroup root, OnItemClickListener<DisplayedContent> clickListener) {
        super(type, root, clickListener);
        imageLoader = DI.getComponent().getImageLoader();
        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        title = (TextView) itemView.findViewById(R.id.title);
        liveBadge = itemView.findViewById(R.id.live_badge);
        viewers = (TextView) itemView.findViewById(R.id.viewers);
    }

    @Override
    public void bind(DisplayedContent item) {
        super.bind(item);
        Channel channel = item.channel;

        title.setText(channel.title);

        // Both branches set the badge visibility and the text, so nothing from an earlier bind of
        // the same holder stays visible.
        if (channel.status == ChannelStatus.live) {
            liveBadge.setVisibility(View.VISIBLE);
            // The viewer count is passed as a long into the count format string of the resource.
            String viewerCount = viewers.getContext().getString(R.string.ve_viewers_count, getViewersCount(channel.stats));
            viewers.setText(viewerCount);
        } else {
            liveBadge.setVisibility(View.GONE);
            viewers.setText(R.string.ve_off_air);
        }

        if (channel.thumbnail.isPresent()) {
            imageLoader.load(thumbnail, channel.thumbnail.get());
        } else {
            // With no thumbnail the drawable is cleared, so an image loaded by an earlier bind
            // does not remain.
            thumbnail.setImageDrawable(null);
        }
    }

    /**
     * Falls back to 0 when the stats are absent or their viewer field is null; for example, stats
     * present with a null viewer give 0.
     */
    private long getViewersCount(Optional<ChannelStats> stats) {
        if (stats.isPresent()) {
            return MoreObjects.firstNonNull(stats.get().viewer, Long.valueOf(0));
        }
        return 0;
    }
}
