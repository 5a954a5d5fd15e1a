/*
 * Binds a list of chat messages to list rows, each showing name, text and formatted time, using
 * the inverse row layout when asked. The list is held by reference, so the caller adds items and
 * then calls notifyDataSetChanged to show them.
 */
package tv.velbedex.ve.chat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import tv.velbedex.ve.R;
import tv.velbedex.ve.objects.base.DateTimeUtils;

public class ChatMessageAdapter extends RecyclerView.Adapter<ChatMessageAdapter.Holder> {
	private final List<ChatMessage> items;
	private final Context context;
	private final boolean isInverse;
	/**
	 * A single Date shared by every bind and overwritten each time.
	 */
	private final Date displayDate = new Date();

	public ChatMessageAdapter(Context context, List<ChatMessage> items, boolean isInverse) {
		// Stored, not copied; later changes to the caller's list affect what is shown.
		this.items = items;
		this.context = context;
		this.isInverse = isInverse;
	}

	@Override public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View itemView = LayoutInflater.from(context)
				.inflate(isInverse ? R.layout.ve_chat_list_item_inverse : R.layout.ve_chat_list_item, viewGroup, false);
		return new Holder(itemView);
	}

	@Override public void onBindViewHolder(Holder viewHolder, int i) {
		ChatMessage item = items.get(i);
		viewHolder.name.setText(item.name);
		viewHolder.message.setText(item.message);
		// The stored milliseconds pass through the Date unchanged to the formatter, and the
		// formatted text is shown upper-cased.
		displayDate.setTime(item.date);
		String displayedDate = DateTimeUtils.displayFormattedTime(context, displayDate.getTime());
		viewHolder.date.setText(displayedDate.toUpperCase());
	}

	@Override public int getItemCount() {
		return items.size();
	}

	static class Holder extends RecyclerView.ViewHolder {
		final TextView name;
		final TextView message;
		final TextView date;

		public Holder(View itemView) {
			super(itemView);
			name = (TextView)itemView.findViewById(R.id.chat_item_name);
			message = (TextView)itemView.findViewById(R.id.chat_item_message);
			date = (TextView)itemView.findViewById(R.id.chat_item_date);
		}
	}
}
