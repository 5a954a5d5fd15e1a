/*
 * List adapter that first lets SimpleCursorAdapter bind its mapped columns, then reads the owner
 * flag, creation time, profile picture URL and message text from the current row and passes them
 * to a ChatListItemView. Each column is looked up by name. A missing column is logged and replaced
 * by a fallback value instead of aborting the bind.
 */
package tv.velbedex.velbedex.chat;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatCursorAdapter extends SimpleCursorAdapter {

	private static final Logger logger = LoggerFactory.getLogger(ChatCursorAdapter.class);

	public ChatCursorAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to) {
		super(context, layout, c, from, to);
	}

	@Override
	public boolean isEnabled(int position) {
		// Returning false for every position makes all chat rows non-clickable and non-selectable.
		return false;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		super.bindView(view, context, cursor);

		// The row layout given to the constructor must inflate to a ChatListItemView, or this cast
		// throws ClassCastException.
		ChatListItemView chatItemView = (ChatListItemView) view;

		int isOwnerInt;
		try {
			isOwnerInt = cursor.getInt(cursor.getColumnIndexOrThrow(ChatDataScheme.ChatMessage.IS_OWNER));
		} catch (IllegalArgumentException ex) {
			// If the owner column is missing, the value falls back to 0, which is not ISOWNER_YES,
			// so the row renders as a non-owner message.
			isOwnerInt = 0;
			logger.error("Could not get {} from cursor!", ChatDataScheme.ChatMessage.IS_OWNER, ex);
		}

		// This must run before setProfilePic, because the view chooses the owner or the user image
		// slot from this flag.
		chatItemView.setIsOwner( (isOwnerInt == ChatMessageListItemData.ISOWNER_YES ) );

		// If the timestamp column is missing, the empty default reaches setTimeStamp, which fails
		// to parse it, logs the error and leaves the time label blank.
		String timeStamp = "";
		try {
			timeStamp = cursor.getString(cursor.getColumnIndexOrThrow(ChatDataScheme.ChatMessage.CREATED_AT));
		} catch (IllegalArgumentException ex) {
			logger.error("Could not get {} from cursor!", ChatDataScheme.ChatMessage.CREATED_AT, ex);
		}

		chatItemView.setTimeStamp(timeStamp);

		// A missing URL column leaves null, and the view then shows only the default chat icon.
		String profilePicUrl = null;
		try {
			profilePicUrl = cursor.getString(cursor.getColumnIndexOrThrow(ChatDataScheme.ChatMessage.PROFILE_PIC_URL));
		} catch (IllegalArgumentException ex) {
			logger.error("Could not get {} from cursor!", ChatDataScheme.ChatMessage.PROFILE_PIC_URL, ex);
		}

		chatItemView.setProfilePic(profilePicUrl);

		String message = "";
		try {
			message = cursor.getString(cursor.getColumnIndexOrThrow(ChatDataScheme.ChatMessage.MESSAGE));
		} catch (IllegalArgumentException ex) {
			logger.error("Could not get {} from cursor!", ChatDataScheme.ChatMessage.MESSAGE, ex);
		}

		chatItemView.setMessage(message);


	}
}
