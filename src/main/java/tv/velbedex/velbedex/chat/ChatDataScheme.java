/*
 * Constants for the chat content provider: its authority, the message URI and MIME types, and the
 * column names used by ChatDBHelper, ChatCursorAdapter and ChatMessageListItemData.
 */
package tv.velbedex.velbedex.chat;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ChatDataScheme {

	private ChatDataScheme() { 
		// constants holder, cannot be instantiated
	}

	public static final String AUTHORITY = "tv.velbedex.velbedex.provider.chat";

	/**
	 * Implementing BaseColumns supplies the _ID column name, "_id", which cursor adapters require
	 * as the row key.
	 */
	public static final class ChatMessage implements BaseColumns {
		// this class cannot be instantiated
		private ChatMessage() {}

		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/chatmessages");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.velbedex.chat.chatmessages";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.velbedex.chat.chatmessage";
		/**
		 * Newest messages come first, sorted on created_at, which the table stores as an integer.
		 */
		public static final String DEFAULT_SORT_ORDER = ChatMessage.CREATED_AT + " DESC";
		public static final String USERNAME = "username";
		public static final String PROVIDER = "provider";
		/**
		 * The constant is SOCIAL_STREAM_UID, but the column name it holds is "uid".
		 */
		public static final String SOCIAL_STREAM_UID = "uid";
		public static final String IS_OWNER = "is_owner";
		public static final String PROFILE_PIC_URL = "profile_pic_url";
		public static final String CREATED_AT = "created_at";
		public static final String MESSAGE = "message";
		public static final String CHANNEL_ID = "channel_id";
		public static final String ISSOCIALSTREAM = "issocialstream";
	}
}
