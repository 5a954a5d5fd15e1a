/*
 * Serializable value object for one chat message, built from display fields and converted into
 * ContentValues for the chat provider. The id starts as INVALID_ID, and channelId may be
 * NO_CHANNEL. packProviderValues leaves out the _id or channel_id column when it holds one of
 * these values. Booleans are written as the integers 1 or 0 to match the table's integer columns.
 */
package tv.velbedex.velbedex.chat;

import static tv.velbedex.velbedex.chat.ChatDataScheme.ChatMessage.CHANNEL_ID;
import static tv.velbedex.velbedex.chat.ChatDataScheme.ChatMessage.CREATED_AT;
import static tv.velbedex.velbedex.chat.ChatDataScheme.ChatMessage.ISSOCIALSTREAM;
import static tv.velbedex.velbedex.chat.ChatDataScheme.ChatMessage.IS_OWNER;
import static tv.velbedex.velbedex.chat.ChatDataScheme.ChatMessage.MESSAGE;
import static tv.velbedex.velbedex.chat.ChatDataScheme.ChatMessage.PROFILE_PIC_URL;
import static tv.velbedex.velbedex.chat.ChatDataScheme.ChatMessage.PROVIDER;
import static tv.velbedex.velbedex.chat.ChatDataScheme.ChatMessage.SOCIAL_STREAM_UID;
import static tv.velbedex.velbedex.chat.ChatDataScheme.ChatMessage.USERNAME;
import static tv.velbedex.velbedex.chat.ChatDataScheme.ChatMessage._ID;

import android.content.ContentValues;

import java.io.Serializable;

import tv.velbedex.velbedex.util.Util;

public class ChatMessageListItemData implements Serializable {
	/**
	 * Integer encodings of the boolean columns. ChatCursorAdapter compares the stored is_owner
	 * value against ISOWNER_YES.
	 */
	public final static int ISOWNER_YES = 1;
	public final static int ISOWNER_NO = 0;

	public final static int ISSOCIALSTREAM_YES = 1;
	public final static int ISSOCIALSTREAM_NO = 0;

	/**
	 * Both sentinels are -1, so a real channel id of -1 is treated as having no channel and is
	 * never stored.
	 */
	public final static int NO_CHANNEL = -1;
	public static final int INVALID_ID = -1;

	public int id;
	public String username;
	public String provider;
	public String uid;
	public boolean isOwner;
	/**
	 * isIgnored is not packed into ContentValues, so it exists only in memory and in serialized
	 * copies.
	 */
	public boolean isIgnored;
	public String profilePicUrl;
	public long createdAt;
	public String message;
	public long channelId;
	public boolean isSocialstream;

	public ChatMessageListItemData(String username, String provider, String uid, boolean isOwner,
			String profilePicUrl, long createdAtTime, String message, long channelId, boolean isSocialstream) {

		this.id = INVALID_ID;
		this.username = username;
		this.provider = provider;
		this.uid = uid;
		this.isOwner = isOwner;
		this.isIgnored = false;
		this.profilePicUrl = profilePicUrl;
		this.createdAt = createdAtTime;
		// The converted text, not the raw input, is kept here, so both toString and
		// packProviderValues see the converted form.
		this.message = Util.toDirectionSafeText(message);
		this.channelId = channelId;
		this.isSocialstream = isSocialstream;
	}

	public ContentValues packProviderValues() {
		ContentValues cv = new ContentValues();

		// For example, a new message with id -1 produces no _id entry. One with id 7 produces
		// _id=7, and with the table's ON CONFLICT REPLACE key, inserting it replaces row 7.
		if (this.id != INVALID_ID) {
			cv.put(_ID, this.id);
		}

		cv.put(USERNAME, this.username);
		cv.put(PROVIDER, this.provider);
		cv.put(SOCIAL_STREAM_UID, this.uid);
		cv.put(IS_OWNER, this.isOwner ? 1 : 0);
		cv.put(IS_OWNER, this.isOwner ? 1 : 0);
		cv.put(PROFILE_PIC_URL, this.profilePicUrl);
		// createdAt goes into the integer created_at column. ChatCursorAdapter later reads it back
		// with getString, and ChatListItemView parses that text as a long.
		cv.put(CREATED_AT, this.createdAt);
		cv.put(MESSAGE, this.message);
		if (this.channelId != NO_CHANNEL) {
			cv.put(CHANNEL_ID, this.channelId);
		}
		cv.put(ISSOCIALSTREAM, this.isSocialstream ? ISSOCIALSTREAM_YES : ISSOCIALSTREAM_NO);

		return cv;
	}

	@Override
	public String toString() {
		return "ChatMessageListItemData{" +
				"id=" + id +
				", username='" + username + '\'' +
				", provider='" + provider + '\'' +
				", uid='" + uid + '\'' +
				", isOwner=" + isOwner +
				", isIgnored=" + isIgnored +
				", profilePicUrl='" + profilePicUrl + '\'' +
				", createdAt=" + createdAt +
				", message='" + message + '\'' +
				", channelId=" + channelId +
				", isSocialstream=" + isSocialstream +
				'}';
	}
}
