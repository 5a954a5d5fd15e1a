/*
 * Binds a list of social stream messages to RecyclerView rows. The inverse flag picks one of two
 * row layouts, and Holder looks up each row's views once when the row is created. onBindViewHolder
 * then fills them from the message at that position: the name, the text with shortened links
 * removed by HTMLTools, a time formatted by DateTimeUtils and upper-cased, and the avatar loaded
 * through the injected image loader.
 */
package tv.velbedex.socialstream;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import tv.velbedex.android.hector.view.BezelImageView;
import tv.velbedex.common.text.HTMLTools;
import tv.velbedex.objects.base.DateTimeUtils;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.R;

public class SocialStreamMessageAdapter extends RecyclerView.Adapter<SocialStreamMessageAdapter.Holder> {


	private final Context context;
	/**
	 * Kept by reference: getItemCount and every bind read this same list, so changes the caller
	 * makes to it appear on the next bind.
	 */
	private final List<SocialStreamMessage> items;

	/**
	 * A single Date reused for every bind as a carrier for the message timestamp, so no Date is
	 * allocated per row.
	 */
	private final Date displayDate = new Date();
	/**
	 * Fixed at construction and applied to every row, so one adapter never mixes the two layouts.
	 */
	private final boolean isInInverse;

	public SocialStreamMessageAdapter(Context context, List<SocialStreamMessage> items, boolean isInInverse) {
		this.context = context;
		this.items = items;
		this.isInInverse = isInInverse;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(context)
				.inflate(
						(isInInverse ? R.layout.ve_socialstream_list_item_inverse : R.layout.ve_socialstream_list_item),
						parent, false);

		return new Holder(view);

	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		SocialStreamMessage message = items.get(position);

		holder.name.setText(message.name);
		holder.message.setText(HTMLTools.removeShortenedURLAndText(message.message));

		displayDate.setTime(message.date);
		String date = DateTimeUtils.displayFormattedTime(context, displayDate.getTime());
		holder.date.setText(date.toUpperCase());

		// With no avatar URL the view is cleared, so a recycled holder does not keep the image it
		// had before.
		if (message.avatarImageUrl != null) {
			DI.getComponent().getImageLoader().load(holder.avatar, message.avatarImageUrl.toString());
		} else {
			holder.avatar.setImageDrawable(null);
		}
	}


	@Override
	public int getItemCount() {
		return items.size();
	}


	static class Holder extends RecyclerView.ViewHolder {
		final TextView name;
		final TextView message;
		final TextView date;
		final BezelImageView avatar;

		public Holder(View view) {
			super(view);
			name = (TextView) view.findViewById(R.id.socialstream_item_name);
			message = (TextView) view.findViewById(R.id.socialstream_item_message);
			date = (TextView) view.findViewById(R.id.socialstream_item_date);
			avatar = (BezelImageView) view.findViewById(R.id.socialstream_item_avatar);
		}
	}
}
