/*
 * Binds the stream's message list to RecyclerView rows and picks normal or inverse item layouts
 * from the flag given at construction. The list is held by reference, not copied, so rows reflect
 * whatever the owner has added or removed by the time notifyDataSetChanged is called. Each bind
 * sets the name, the filtered text, an upper-cased formatted time and the avatar.
 */
package tv.velbedex.ve.socialstream;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import tv.velbedex.android.hector.view.BezelImageView;
import tv.velbedex.ve.R;
import tv.velbedex.ve.common.text.HTMLTools;
import tv.velbedex.ve.di.DI;
import tv.velbedex.ve.objects.base.DateTimeUtils;

public class SocialStreamMessageAdapter extends RecyclerView.Adapter<SocialStreamMessageAdapter.Holder> {

    /**
     * Looks up the four row views once per inflated row, so rebinding reuses them.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView message;
        final TextView date;
        final BezelImageView avatar;

        public Holder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.socialstream_item_name);
            message = (TextView) itemView.findViewById(R.id.socialstream_item_message);
            date = (TextView) itemView.findViewById(R.id.socialstream_item_date);
            avatar = (BezelImageView) itemView.findViewById(R.id.socialstream_item_avatar);
        }
    }

    private final Context context;
    private final List<SocialStreamMessage> items;
    /**
     * One Date reused across all binds, set to each row's time before formatting.
     */
    private final Date displayDate = new Date();
    private final boolean isInInverse;

    public SocialStreamMessageAdapter(Context context, List<SocialStreamMessage> items, boolean isInInverse) {
        this.context = context;
        this.items = items;
        this.isInInverse = isInInverse;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(isInInverse ? R.layout.ve_socialstream_list_item_inverse : R.layout.ve_socialstream_list_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        SocialStreamMessage item = items.get(position);
        holder.name.setText(item.name);
        holder.message.setText(HTMLTools.removeShortenedURLAndText(item.message));
        displayDate.setTime(item.date);
        String date = DateTimeUtils.displayFormattedTime(context, displayDate.getTime());
        holder.date.setText(date.toUpperCase());

        // A null URL clears the image, so a recycled row never keeps the previous sender's avatar.
        if (item.avatarImageUrl != null){
            DI.getComponent().getImageLoader().load(holder.avatar, item.avatarImageUrl.toString());
        } else {
            holder.avatar.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        // Reads the live list size, which changes as the stream adds or removes messages.
        return items.size();
    }
}
