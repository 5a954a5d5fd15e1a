/*
 * Binds a channel item into a grid cell that puts live status first. A live channel shows the
 * badge and a viewer count. Any other status hides the badge and shows off-air text. The thumbnail
 * is loaded when there is one and cleared otherwise.
 */
package tv.velbedex.contentlist.viewholder;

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
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class LiveChannelViewHolder extends TypedViewHolder<DisplayedContent> {
    private final ImageLoader imageLoader = DI.getComponent().getImageLoader();
    private final ImageView thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
    private final TextView title = (TextView) itemView.findViewById(tv.velbedex.common.R.id.title);
    private final View liveBadge = itemView.findViewById(R.id.live_badge);
    private final TextView viewers = (TextView) itemView.findViewById(R.id.viewers);

    public LiveChannelViewHolder(int itemType, ViewGroup viewGroup, OnItemClickListener<DisplayedContent> onItemClickListener) {
        super(itemType, viewGroup, onItemClickListener);
    }

    @Override
    public void bind(final DisplayedContent item) {
        super.bind(item);
        final Channel channel = item.channel;

        title.setText(channel.title);

        // Every status other than live gets the off-air branch.
        if (channel.status == ChannelStatus.live) {
            liveBadge.setVisibility(View.VISIBLE);

            final long viewersCount = getViewersCount(channel.stats);
            // The count is formatted into the string resource as a long, so absent stats show 0.
            viewers.setText(viewers.getContext().getString(R.string.ve_viewers_count, viewersCount));
        } else {
            liveBadge.setVisibility(View.GONE);
            viewers.setText(R.string.ve_off_air);
        }

        if (channel.thumbnail.isPresent()) {
            imageLoader.load(thumbnail, channel.thumbnail.get());
        } else {
            // Clearing the image stops a recycled cell from keeping the previous channel's
            // thumbnail.
            thumbnail.setImageDrawable(null);
        }
    }

    /**
     * Returns 0 both when stats are absent and when the viewer field is null, e.g. stats with a
     * null viewer count give 0.
     */
    private long getViewersCount(Optional<ChannelStats> channelStats) {
        return channelStats.isPresent()
                ? MoreObjects.firstNonNull(channelStats.get().viewer, 0l)
                : 0;
    }
}
