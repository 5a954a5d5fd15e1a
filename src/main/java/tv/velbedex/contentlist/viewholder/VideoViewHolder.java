/*
 * Binds a video item into a grid cell. The title is set directly. A single text line combines how
 * long ago the video was recorded with its view count, and the thumbnail goes to the shared image
 * loader.
 */
package tv.velbedex.contentlist.viewholder;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tv.velbedex.android.hector.ImageLoader;
import tv.velbedex.android.hector.OnItemClickListener;
import tv.velbedex.android.hector.list.TypedViewHolder;
import tv.velbedex.api.data.Video;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.objects.base.DateTimeUtils;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class VideoViewHolder extends TypedViewHolder<DisplayedContent> {
    private final ImageLoader imageLoader = DI.getComponent().getImageLoader();
    private final ImageView thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
    private final TextView title = (TextView) itemView.findViewById(tv.velbedex.common.R.id.title);
    private final TextView views = (TextView) itemView.findViewById(R.id.views);

    public VideoViewHolder(int itemType, ViewGroup viewGroup, OnItemClickListener<DisplayedContent> onItemClickListener) {
        super(itemType, viewGroup, onItemClickListener);
    }

    @Override
    public void bind(final DisplayedContent item) {
        super.bind(item);
        final Video video = item.video;

        title.setText(video.title);

        // The creation date is passed as epoch milliseconds and turned into display text using the
        // view's context.
        final String displayedTime = DateTimeUtils.displayFormattedTime(views.getContext(), video.createdAt.getTime());
        // One string resource takes the recorded-time text and the view count as its two format
        // arguments.
        views.setText(views.getContext().getString(R.string.ve_recorded_time_views_count, displayedTime, video.views));

        imageLoader.load(thumbnail, video.thumbnail);
    }
}
