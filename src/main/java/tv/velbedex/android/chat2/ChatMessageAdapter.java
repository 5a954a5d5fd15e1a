package tv.velbedex.android.chat2;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.velbedex.android.chat2.view.FriendlyDateView;
import tv.velbedex.android.hector.ViewCompatExt;

/**
 * Adapter showing the chat messages with the sender's name and a timestamp.
 */
class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.Holder> implements FriendlyDateView.UpdateController {


    /**
     * Holder class for a chat message cell
     */
    static class Holder extends RecyclerView.ViewHolder {

        final TextView name;
        final TextView message;
        final FriendlyDateView date;
        final View root;

        Holder(View itemView) {
            super(itemView);

            name = (TextView)itemView.findViewById(R.id.chat_item_name);
            message = (TextView)itemView.findViewById(R.id.chat_item_message);
            date = (FriendlyDateView)itemView.findViewById(R.id.chat_item_date);
            root = itemView.findViewById(R.id.chat_item_root);
        }
    }

    private final LongSparseArray<ChatMessage> items;
    private final int layoutId;
    private final int moderatorhighlightBG;
    private final int moderatorUsernameColor;
    private final int normalUsernameColor;
    private final Context context;
    private boolean updating = false;

    /**
     * @param ctx      context used for inflating and resources
     * @param items    messages
     * @param inverse  Used for inverse mode.
     * @param updating whether to update timestamp
     */
    ChatMessageAdapter(Context ctx, LongSparseArray<ChatMessage> items, boolean inverse, boolean updating) {
        // The array is kept by reference; the owner changes it and calls notifyDataSetChanged.
        // Positions are indices in key order, so rows follow ascending keys.
        this.items = items;
        this.context = ctx;
        this.updating = updating;

        //Initializing the chat layout and other
        //attribute such as timestamp background etc
        if (inverse) {
            // Resource ids only; colors are resolved at bind time.
            layoutId = R.layout.chat2_list_item_inverse;
            moderatorhighlightBG = R.drawable.chat2_moderator_bg_dark;
            moderatorUsernameColor =  R.color.ht_color_yellow;
            normalUsernameColor = R.color.ht_color_white;
        } else {
            layoutId = R.layout.chat2_list_item;
            moderatorhighlightBG = R.drawable.chat2_moderator_bg_light;
            moderatorUsernameColor = R.color.ht_color_orange;
            normalUsernameColor = R.color.ht_color_text1;
        }
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new Holder(view);
    }

    /**
     * Fills the chat message cell depending upon the message:
     * 1. the background of moderator.
     * 2. Name color of the message.
     * 3. Timestamp of the message.
     *
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(Holder holder, int position) {

        ChatMessage message = items.valueAt(position);
        holder.name.setText(message.name);
        holder.message.setText(message.message);

        // Both branches set background and color, because a recycled holder keeps the style of its
        // previous message.
        if (message.isModerator) {
            ViewCompatExt.setBackground(holder.root, moderatorhighlightBG);
            holder.name.setTextColor(context.getResources().getColor(moderatorUsernameColor));
        } else {
            ViewCompatExt.setBackground(holder.root, null);
            holder.name.setTextColor(context.getResources().getColor(normalUsernameColor));
        }

        //Setting the timestamp of the message.
        holder.date.setDateTime(message.date * 1000l);
        holder.date.setInterval(60);
        // Each date view asks isUpdating() on this adapter, so one flag pauses every row.
        holder.date.setUpdateController(this);
    }

    /**
     * Returns the number of messages.
     */
    @Override public int getItemCount() {
        return items.size();
    }


    /**
     * Sets whether the message timestamps keep updating.
     *
     * @param updating
     */
    public void setUpdating(boolean updating) {
        this.updating = updating;
        // Rebinds all rows so every date view sees the new state.
        notifyDataSetChanged();
    }


    /**
     * @return updating or not.
     */
    @Override public boolean isUpdating() {
        return updating;
    }
}
