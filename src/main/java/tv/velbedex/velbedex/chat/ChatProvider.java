/*
 * Exposes the chat_message table of the ChatDBHelper database through Android's content provider
 * interface. A static UriMatcher sorts each incoming URI into either the whole table or one row
 * picked by numeric id. Query, delete and update then scope their SQL to match, while insert
 * accepts only the table URI. Successful writes notify the content resolver so that cursors
 * registered by query can reload.
 */
package tv.velbedex.velbedex.chat;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Strings;

public class ChatProvider extends ContentProvider {
  
  private static final Logger logger = LoggerFactory.getLogger(ChatProvider.class);

  /**
   * Match codes returned by sUriMatcher: 1 for the table URI, 2 for a single-row URI.
   */
  private static final int CHATMESSAGES = 1;
  private static final int CHATMESSAGE_ITEM = 2;

  /**
   * Identity map of the columns clients may name; once it is set on the builder, a null projection
   * in query selects all of these columns.
   */
  private static HashMap<String, String> sChatMsgProjectionMap;

  private static final UriMatcher sUriMatcher;

  /**
   * Created in onCreate and used by every operation to open the database.
   */
  private ChatDBHelper mDBHelper;

  static {
    sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    sUriMatcher.addURI("tv.velbedex.velbedex.provider.chat", "chatmessages", CHATMESSAGES);
    // The # wildcard matches only digits, so chatmessages/42 yields code 2 while chatmessages/abc
    // matches nothing.
    sUriMatcher.addURI("tv.velbedex.velbedex.provider.chat", "chatmessages/#", CHATMESSAGE_ITEM);

    sChatMsgProjectionMap = new HashMap<String, String>();
    sChatMsgProjectionMap.put("_id", "_id");
    sChatMsgProjectionMap.put("username", "username");
    sChatMsgProjectionMap.put("provider", "provider");
    sChatMsgProjectionMap.put("uid", "uid");
    sChatMsgProjectionMap.put("is_owner", "is_owner");
    sChatMsgProjectionMap.put("profile_pic_url", "profile_pic_url");
    sChatMsgProjectionMap.put("created_at", "created_at");
    sChatMsgProjectionMap.put("message", "message");
    sChatMsgProjectionMap.put("channel_id", "channel_id");
    sChatMsgProjectionMap.put("issocialstream", "issocialstream");
  }

  
  @Override
  public boolean onCreate() {
    mDBHelper = new ChatDBHelper(getContext());
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

    switch (sUriMatcher.match(uri)) {
    case CHATMESSAGES:
      qb.setTables("chat_message");
      qb.setProjectionMap(sChatMsgProjectionMap);
      break;
    case CHATMESSAGE_ITEM:
      qb.setTables("chat_message");
      qb.setProjectionMap(sChatMsgProjectionMap);
      // For .../chatmessages/42 the path segments are chatmessages and 42, so this adds _id=42,
      // which the builder ANDs with any caller selection.
      qb.appendWhere("_id=" + uri.getPathSegments().get(1));
      break;
    default: // If the URI doesn't match any of the known patterns, throw an IllegalArgumentException
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    String orderBy = sortOrder;
    if(Strings.isNullOrEmpty(sortOrder)) {
      // Newest messages come first when the caller gives no order.
      orderBy = "created_at DESC";
    }
    
    SQLiteDatabase db = mDBHelper.getReadableDatabase();

    Cursor c = null;

    try{
    c = qb.query(db, // The database to query
        projection, // The columns to return from the query
        selection, // The columns for the where clause
        selectionArgs, // The values for the where clause
        null, // don't group the rows
        null, // don't filter by row groups
        orderBy // The sort order
        );

    // Tells the Cursor what URI to watch, so it knows when its source data changes
    c.setNotificationUri(getContext().getContentResolver(), uri);

    } catch (Exception e) {
      // The exception is swallowed here; the caller gets null if qb.query threw, or an unwatched
      // cursor if only the notification setup failed.
      logger.error("error on query", e);
    }
    return c;
  }

  @Override
  public String getType(Uri uri) {
    String contentType;
    switch (sUriMatcher.match(uri)) {
    case CHATMESSAGES:
      // MIME type for a set of messages; the item type below serves single-row URIs.
      contentType = "vnd.android.cursor.dir/vnd.velbedex.chat.chatmessages";
      break;

    case CHATMESSAGE_ITEM:
      contentType = "vnd.android.cursor.item/vnd.velbedex.chat.chatmessage";
      break;

    default: // If the URI doesn't match any of the known patterns, throw an IllegalArgumentException
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    return contentType;
  }

  @Override
  public Uri insert(Uri uri, ContentValues inValues) {
    // Validate the requested uri
    if (sUriMatcher.match(uri) != CHATMESSAGES) {
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    ContentValues values;
    if (inValues != null) {
      // Copied so the caller's ContentValues object is left as it was passed in.
      values = new ContentValues(inValues);
    } else {
      values = new ContentValues();
    }

    SQLiteDatabase db = mDBHelper.getWritableDatabase();
    long rowId = 0L;
    try{
    rowId = db.insert("chat_message", "", values);
    } catch (Exception e) {
      logger.error("error on deletion", e);
    }

    // If the insert succeeded, the row ID exists.
    if (rowId > 0) {
      Uri insertedUri = ContentUris.withAppendedId(ChatDataScheme.ChatMessage.CONTENT_URI, rowId);
      getContext().getContentResolver().notifyChange(insertedUri, null);
      return insertedUri;
    }
    // Reached when insert returned -1 or threw and left rowId at 0; no change notification is
    // sent.
    logger.error("Failed to insert row into {}", uri);
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    SQLiteDatabase db = mDBHelper.getWritableDatabase();
    int count = 0;
    try{
    switch (sUriMatcher.match(uri)) {
    case CHATMESSAGES:
      count = db.delete("chat_message", selection, selectionArgs);
      break;
    case CHATMESSAGE_ITEM:
      String noteId = uri.getPathSegments().get(1);
      // With selection uid=? and URI .../chatmessages/7 the clause becomes _id=7 AND (uid=?); an
      // empty selection leaves just _id=7.
      count = db.delete("chat_message", "_id=" + noteId
          + (!Strings.isNullOrEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
      break;
    default:
      // Thrown inside the try, so it is caught below and delete returns 0 instead of propagating.
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    // Runs whenever the delete did not throw, even if count is 0.
    getContext().getContentResolver().notifyChange(uri, null);
    }catch (Exception e) {
      logger.error("error on deletion", e);
    }

    return count;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    SQLiteDatabase db = mDBHelper.getWritableDatabase();
    int count = 0;
    try{
    switch (sUriMatcher.match(uri)) {
    case CHATMESSAGES:
      count = db.update("chat_message", values, selection, selectionArgs);
      break;
    case CHATMESSAGE_ITEM:
      String noteId = uri.getPathSegments().get(1);
      // Builds the same id-plus-selection clause as delete.
      count = db.update("chat_message", values,
          "_id=" + noteId + (!Strings.isNullOrEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
      break;
    default:
      // As in delete, an unknown URI is logged and 0 is returned.
      throw new IllegalArgumentException("Unknown URI " + uri);
    }

    getContext().getContentResolver().notifyChange(uri, null);
    }catch (Exception e) {
      logger.error("error on update", e);
    }
    return count;
  }
}
