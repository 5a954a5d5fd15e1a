/*
 * RecyclerView adapter that renders a list of ChatMessage into rows showing name, text and an
 * upper-cased formatted time. Every row uses either the normal or the inverse layout. The count
 * and contents come straight from the list passed in, so they follow whatever that list holds. One
 * Date object is reused for every bind.
 */
package tv.velbedex.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import tv.velbedex.objects.base.DateTimeUtils;
import tv.velbedex.velbedex.R;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.Holder> {

    /**
     * Looks up the three TextViews once for each row view so that binding does not search the
     * layout again.
     */
    static class Holder extends RecyclerView.ViewHolder {

        final TextView name;
        final TextView message;
        final TextView date;

        public Holder(final View view) {
            super(view);

            name = (TextView) view.findViewById(R.id.chat_item_name);
            message = (TextView) view.findViewById(R.id.chat_item_message);
            date = (TextView) view.findViewById(R.id.chat_item_date);
        }
    }

    private final Context context;
    private final List<ChatMessage> items;
    private final boolean isInverse;
    /**
     * Reused on each bind instead of creating a new Date for every row.
     */
    private final Date displayDate = new Date();

    public ChatMessageAdapter(final Context context, final List<ChatMessage> items, final boolean isInverse) {
        this.items = items;
        this.context = context;
        this.isInverse = isInverse;
    }

    @Override
    public Holder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // viewType is ignored, so all rows share the one layout chosen by isInverse.
        final View view = LayoutInflater.from(context).inflate(isInverse ? R.layout.ve_chat_list_item_inverse : R.layout.ve_chat_list_item, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, final int position) {
        final ChatMessage item = items.get(position);

        holder.name.setText(item.name);
        holder.message.setText(item.message);
        displayDate.setTime(item.date);
        // The local String shadows the Date field, so the field has to be reached as
        // this.displayDate.
        final String displayDate = DateTimeUtils.displayFormattedTime(context, this.displayDate.getTime());
        // toUpperCase uses the default locale's case rules.
        holder.date.setText(displayDate.toUpperCase());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
