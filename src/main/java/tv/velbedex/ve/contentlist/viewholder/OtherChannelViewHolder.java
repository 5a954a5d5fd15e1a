/*
 * Fills one list row from a DisplayedContent's channel: the title, the live badge, a line with the
 * channel's video count, and the channel picture. A live channel shows the badge and only the
 * count. Any other status hides the badge and prefixes the count with the off-air label. View
 * lookups and the injected image loader happen once in the constructor.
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

public class OtherChannelViewHolder extends TypedViewHolder<DisplayedContent> {
    private final ImageLoader imageLoader;
    private final ImageView thumbnail;
    private final TextView title;
    private final View liveBadge;
    private final TextView videos;

    public OtherChannelViewHolder(int type, ViewGroup root, OnItemClickListener<DisplayedContent> clickListener) {
        super(type, root, clickListener);
        imageLoader = DI.getComponent().getImageLoader();
        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        title = (TextView) itemView.findViewById(R.id.title);
        liveBadge = itemView.findViewById(R.id.live_badge);
        // The video-count text goes into the view whose id is viewers.
        videos = (TextView) itemView.findViewById(R.id.viewers);
    }

    @Override
    public void bind(DisplayedContent item) {
        super.bind(item);
        Channel channel = item.channel;

        title.setText(channel.title);

        // Both branches set the badge visibility and the text, so each bind fully overwrites the
        // row's state.
        if (channel.status == ChannelStatus.live) {
            liveBadge.setVisibility(View.VISIBLE);
            String videoCount = videos.getContext().getString(R.string.ve_videos_count, getVideoCount(channel.stats));
            videos.setText(videoCount);
        } else {
            liveBadge.setVisibility(View.GONE);

            String offAir = videos.getContext().getString(R.string.ve_off_air);
            String videoCount = videos.getContext().getString(R.string.ve_videos_count, getVideoCount(channel.stats));

            // The two localized strings are joined with a bullet, giving the form "<off-air label>
            // • <video count text>".
            videos.setText(String.format("%s \u2022 %s", offAir, videoCount));
        }

        // The picture is loaded on every bind, with no presence check, unlike the optional
        // thumbnail used for live rows.
        imageLoader.load(thumbnail, channel.picture);
    }

    /**
     * Falls back to 0 when the stats are absent or the video field is null; for example, absent
     * stats give 0.
     */
    private long getVideoCount(Optional<ChannelStats> stats) {
        if (stats.isPresent()) {
            return MoreObjects.firstNonNull(stats.get().video, Long.valueOf(0));
        }
        return 0;
    }
}
