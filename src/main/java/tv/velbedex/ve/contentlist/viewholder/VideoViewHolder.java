/*
 * Fills a list row for a recorded video with its title, one line that combines a friendly creation
 * time with the view count, and the thumbnail. View lookups and the injected image loader happen
 * once in the constructor.
 */
package tv.velbedex.ve.contentlist.viewholder;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import tv.velbedex.android.hector.ImageLoader;
import tv.velbedex.android.hector.OnItemClickListener;
import tv.velbedex.android.hector.list.TypedViewHolder;
import tv.velbedex.api.data.Video;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.ve.R;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.objects.base.DateTimeUtils;

public class VideoViewHolder extends TypedViewHolder<DisplayedContent> {
    private final ImageLoader imageLoader;

    private final ImageView thumbnail;
    private final TextView title;
    private final TextView views;

    public VideoViewHolder(int type, ViewGroup root, OnItemClickListener<DisplayedContent> clickListener) {
        super(type, root, clickListener);
        imageLoader = DI.getComponent().getImageLoader();

        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        title = (TextView) itemView.findViewById(R.id.title);
        views = (TextView) itemView.findViewById(R.id.views);
    }

    @Override
    public void bind(DisplayedContent item) {
        super.bind(item);

        Video video = item.video;

        title.setText(video.title);

        // The creation date is passed as epoch milliseconds, together with a context, so
        // DateTimeUtils can produce localized text.
        String friendlyDate = DateTimeUtils.displayFormattedTime(views.getContext(), video.createdAt.getTime());
        // The friendly date and the raw view count fill the two arguments of one format string.
        views.setText(views.getContext().getString(R.string.ve_recorded_time_views_count, friendlyDate, video.views));

        // The thumbnail is loaded on every bind with no presence check.
        imageLoader.load(thumbnail, video.thumbnail);
    }
}
