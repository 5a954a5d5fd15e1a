/*
 * Backs a list or spinner with user channels, showing each row's title and thumbnail. addChannel
 * and addChannels first ask the image requester for each thumbnail, then append and refresh. Each
 * loaded-image report posts another refresh to the main thread, and the next bind asks the
 * requester again for the bitmap by its thumbnail key. Item rows and drop-down rows share one
 * binding method and differ only in layout id.
 */
package tv.velbedex.loginmodule.activities.rooms;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import quince.Strings;

import tv.velbedex.ve.remoteservice.data.RemoteUser.UserChannel;
import tv.velbedex.velbedex.R;
import tv.velbedex.utils.image.ImageRequester;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelListAdapter extends BaseAdapter {
    private static final Logger LOG = LoggerFactory.getLogger(ChannelListAdapter.class);

    private List<UserChannel> channels;
    private Context context;
    private Handler handler;
    private LayoutInflater inflater;
    private int itemLayout = R.layout.listitem_user_channel;
    private int dropDownLayout = R.layout.listitem_user_channel;

    /**
     * Each loaded-image report, from the requester or from prefetchImage, only schedules
     * notifyDataSetChanged on the main looper, so it may be called from any thread.
     */
    private final ImageRequester imageLoadListener = new ImageRequester(this) {
        @Override
        public void onImageLoaded(String key, Bitmap bitmap) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ChannelListAdapter.this.notifyDataSetChanged();
                }
            });
        }
    };
    
    public ChannelListAdapter(Context context) {
        this.context = context;
        // Bound to the main looper rather than the constructing thread's, so posted refreshes
        // always run on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        channels = new ArrayList<UserChannel>();
        inflater = LayoutInflater.from(context);
    }
    
    /**
     * Adding notifies the list; a further refresh follows once a thumbnail is reported
     * loaded.
     */
    public void addChannel(UserChannel channel) {
        prefetchImage(channel);
        channels.add(channel);
        notifyDataSetChanged();
    }

    public void addChannels(List<UserChannel> channels) {
        prefetchImages(channels);
        this.channels.addAll(channels);
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int pos) {
        return channels.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // channelCode must hold a decimal long, for example "1234" gives id 1234; other text makes
        // Long.parseLong throw NumberFormatException.
        return Long.parseLong(channels.get(pos).channelCode);
    }
    
    /**
     * Both layouts must contain views with ids thumbnail and text1. A recycled convertView is
     * assumed to carry the ViewHolder tag set when this method inflated it, which spares two
     * findViewById lookups per row.
     */
    private View getRowView(int pos, View convertView, ViewGroup parent, int layoutId){
        View rowView = convertView;
        ImageView imageView;
        TextView textView;
        if (rowView == null) {
            rowView = inflater.inflate(layoutId, parent, false);
            imageView = (ImageView) rowView.findViewById(R.id.thumbnail);
            textView = (TextView) rowView.findViewById(android.R.id.text1);
            ViewHolder viewHolder = new ViewHolder(imageView, textView);
            rowView.setTag(viewHolder);
        } else {
            ViewHolder viewHolder = (ViewHolder) rowView.getTag();
            imageView = viewHolder.imageView;
            textView = viewHolder.titleView;
        }
        
        UserChannel channel = channels.get(pos);
        if(channel != null) {
            textView.setText(channels.get(pos).title);
            // A null bitmap from the requester clears the image, so a recycled row shows no stale
            // picture.
            if(!Strings.isNullOrEmpty(channel.thumbnail)) {
                Bitmap bitmap = imageLoadListener.getImage(channel.thumbnail);
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageBitmap(null);
            }
        } else {
            // A null entry shows placeholder text formatted with its position, and no image.
            textView.setText(context.getString(R.string.msg_noroomat, pos));
            imageView.setImageBitmap(null);
        }
        return rowView;
        
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent, itemLayout);
    }
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getRowView(position, convertView, parent, dropDownLayout);
    }
    
    public void setItemLayout(int itemLayout){
        this.itemLayout = itemLayout;
    }
    
    public void setDropDownLayout(int dropDownLayout){
        this.dropDownLayout = dropDownLayout;
    }

    private void prefetchImages(List<UserChannel> channels) {
        for (UserChannel channel : channels) {
            prefetchImage(channel);
        }
    }

    /**
     * Null entries and entries without a thumbnail are skipped. When getImage already returns a
     * bitmap, the loaded callback is called directly, which posts one extra refresh.
     */
    private void prefetchImage(UserChannel channel) {
        if (channel != null && !Strings.isNullOrEmpty(channel.thumbnail)) {
            Bitmap bitmap = imageLoadListener.getImage(channel.thumbnail);

            if (bitmap != null) {
                imageLoadListener.onImageLoaded(channel.thumbnail, bitmap);
            }
        }
    }

    static class ViewHolder {
        public final ImageView imageView;
        public final TextView titleView;

        public ViewHolder(ImageView imageView, TextView titleView) {
            this.imageView = imageView;
            this.titleView = titleView;
        }
    }
}
