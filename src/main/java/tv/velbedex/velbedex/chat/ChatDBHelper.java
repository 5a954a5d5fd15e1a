/*
 * SQLite open helper for the local chat database, which holds a single chat_message table whose
 * column names come from ChatDataScheme.ChatMessage. onCreate runs the table definition. Any
 * version change drops the table and recreates it empty, so stored messages are discarded.
 */
package tv.velbedex.velbedex.chat;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.velbedex.chat.ChatDataScheme.ChatMessage;

public class ChatDBHelper extends SQLiteOpenHelper {

	/**
	 * ON CONFLICT REPLACE on the primary key means an insert with an existing _id replaces the old
	 * row instead of failing.
	 */
	private static final String SQL_CREATETBL_CHAT_MESSAGE = " CREATE TABLE " + ChatDBHelper.TBL_CHAT_MESSAGE + " ("
			+ ChatMessage._ID + " integer primary key ON CONFLICT REPLACE AUTOINCREMENT, "
			+ ChatMessage.USERNAME + " text not null, "
			+ ChatMessage.PROVIDER + " text, "
			+ ChatMessage.SOCIAL_STREAM_UID + " text, "
			+ ChatMessage.IS_OWNER + " integer, "
			+ ChatMessage.PROFILE_PIC_URL + " text, "
			+ ChatMessage.CREATED_AT + " integer, "
			+ ChatMessage.MESSAGE + " text not null, "
			+ ChatMessage.CHANNEL_ID + " integer, "
			+ ChatMessage.ISSOCIALSTREAM + " integer not null "
			+ ");";

	private static final Logger logger = LoggerFactory.getLogger(ChatDBHelper.class);

	private static final String DB_NAME = "chat";
	/**
	 * Raising this number makes existing installs run onUpgrade, which wipes the chat table.
	 */
	private static final int DB_VERSION = 5;
	public static final String TBL_CHAT_MESSAGE = "chat_message";

	public ChatDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// A failure here is logged and swallowed, so the database still opens; later access to
		// chat_message then fails because the table was never created.
		try {
			db.execSQL(SQL_CREATETBL_CHAT_MESSAGE);
		} catch (Exception e) {
			logger.error("Error while creating DB!", e);
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Object[] upgradeInfo = {DB_NAME, oldVersion, newVersion};

		// The table is dropped whatever the old and new versions are, and then rebuilt by
		// onCreate.
		db.execSQL("DROP TABLE IF EXISTS " + TBL_CHAT_MESSAGE);

		onCreate(db);
	}

}
