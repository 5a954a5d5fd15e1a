/*
 * Binds a channel item into a grid cell that leads with the channel's video count. A live channel
 * shows the badge and the count alone. Any other status hides the badge and joins the off-air text
 * and the count. The channel picture is always loaded, unlike the optional thumbnail in the live
 * layout.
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

public class OtherChannelViewHolder extends TypedViewHolder<DisplayedContent> {
    private final ImageLoader imageLoader = DI.getComponent().getImageLoader();
    private final ImageView thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
    private final TextView title = (TextView) itemView.findViewById(tv.velbedex.common.R.id.title);
    private final View liveBadge = itemView.findViewById(R.id.live_badge);
    /**
     * Reuses the viewers text view id from the layout, but here it carries the video count.
     */
    private final TextView videos = (TextView) itemView.findViewById(R.id.viewers);

    public OtherChannelViewHolder(int itemType, ViewGroup viewGroup, OnItemClickListener<DisplayedContent> onItemClickListener) {
        super(itemType, viewGroup, onItemClickListener);
    }

    @Override
    public void bind(final DisplayedContent item) {
        super.bind(item);
        final Channel channel = item.channel;

        title.setText(channel.title);

        if (channel.status == ChannelStatus.live) {
            liveBadge.setVisibility(View.VISIBLE);

            final long videoCount = getVideoCount(channel.stats);
            videos.setText(videos.getContext().getString(R.string.ve_videos_count, videoCount));
        } else {
            liveBadge.setVisibility(View.GONE);

            final String offAir = videos.getContext().getString(R.string.ve_off_air);
            final String videoCount = videos.getContext().getString(R.string.ve_videos_count, getVideoCount(channel.stats));
            // The off-air text and the count text are joined with a bullet character between them,
            // spaced on both sides.
            videos.setText(String.format("%s \u2022 %s", offAir, videoCount));
        }

        // The picture is passed without a presence check, so whatever the channel carries goes to
        // the loader.
        imageLoader.load(thumbnail, channel.picture);
    }

    /**
     * Returns 0 both when stats are absent and when the video field is null.
     */
    private long getVideoCount(Optional<ChannelStats> channelStats) {
        return channelStats.isPresent()
                ? MoreObjects.firstNonNull(channelStats.get().video, 0l)
                : 0;
    }
}
