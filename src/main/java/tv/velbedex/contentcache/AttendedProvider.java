/*
 * Serves a local SQLite database with two tables, attended events and joined channels, each
 * holding a unique server id, a status flag and a timestamp. A UriMatcher maps each incoming URI
 * to a whole-table code or a single-id code, and every operation switches on that code to pick the
 * table and add an id condition. Inserts run as upserts inside a transaction, and both inserts and
 * updates stamp the current time unless a timestamp is given. Each delete, each update and each
 * successful insert notifies observers of the URI, and query cursors watch that URI so they
 * refresh on those notifications.
 */
package tv.velbedex.contentcache;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.google.common.base.Strings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.contentcache.ProviderConsts.AttendedEventsColumns;
import tv.velbedex.contentcache.ProviderConsts.JoinedChannelsColumns;

/**
 * Provides access to a database of attended events.
 */
public class AttendedProvider extends ContentProvider
{
    private static final Logger logger = LoggerFactory.getLogger(AttendedProvider.class);
    private static final String DATABASE_NAME = "ustvcontent.db";
    /**
     * A higher version makes the helper run onUpgrade on the next open, which drops and recreates
     * both tables and loses every stored row.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String JOINED_CHANNELS_TABLE_NAME = "tbl_joined_channels";
    private static final String ATTENDED_EVENTS_TABLE_NAME = "tbl_attended_events";
	private final int POSITION_OF_EVENTID = 1;
	private final int POSITION_OF_CHANNELID = 1;

    static {
        logger.debug(">> AttendedProvider:static ");
    }

    /**
     * Match codes returned by sUriMatcher; delete, insert, query and update all branch on them.
     */
    private static final int ATTENDED = 1;
    private static final int ATTENDED_ID = 2;
    private static final int JOINED = 3;
    private static final int JOINED_ID = 4;
    private static final int DB_ID = 5;

    private static final UriMatcher sUriMatcher;

    static {
        // With NO_MATCH, an unregistered URI matches as -1, and each operation rejects it with
        // IllegalArgumentException. The # wildcard accepts only a numeric segment, so attended/abc
        // does not match.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(ProviderConsts.AUTHORITY, "attended", ATTENDED);
        sUriMatcher.addURI(ProviderConsts.AUTHORITY, "attended/#", ATTENDED_ID);
        sUriMatcher.addURI(ProviderConsts.AUTHORITY, "joined", JOINED);
        sUriMatcher.addURI(ProviderConsts.AUTHORITY, "joined/#", JOINED_ID);
        sUriMatcher.addURI(ProviderConsts.AUTHORITY, "attended/specific/#", DB_ID);
    }

    /**
     * Built in onCreate. The database file is opened lazily, on the first getWritableDatabase or
     * getReadableDatabase call.
     */
    private DatabaseHelper dbOpener;

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            logger.debug(">> DatabaseHelper:onCreate()");
            // The UNIQUE constraint allows at most one row per event id, which backs the
            // one-row-per-id upsert in insert.
            db.execSQL("CREATE TABLE " + ATTENDED_EVENTS_TABLE_NAME + " ("
                    + AttendedEventsColumns._ID + " INTEGER PRIMARY KEY,"
                    + AttendedEventsColumns.ATTENDED_EVENT_USTVID + " INTEGER UNIQUE,"
                    + AttendedEventsColumns.IS_ATTENDED + " INTEGER,"
                    + AttendedEventsColumns.TIMESTAMP + " TEXT"
                    +");");
            // Same layout as the attended table, but keyed by channel id.
            db.execSQL("CREATE TABLE " + JOINED_CHANNELS_TABLE_NAME + " ("
                    + JoinedChannelsColumns._ID + " INTEGER PRIMARY KEY,"
                    + JoinedChannelsColumns.JOINED_CHANNEL_USTVID + " INTEGER UNIQUE,"
                    + JoinedChannelsColumns.IS_JOINED + " INTEGER,"
                    + JoinedChannelsColumns.TIMESTAMP + " TEXT"
                    +");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            logger.debug(">> DatabaseHelper:onUpgrade()");
            // There is no migration: any upgrade discards both tables and recreates them empty, so
            // cached states must be fetched again.
            db.execSQL("DROP TABLE IF EXISTS " + ATTENDED_EVENTS_TABLE_NAME);
            db.execSQL("DROP TABLE IF EXISTS " + JOINED_CHANNELS_TABLE_NAME);
            onCreate(db);
        }
    }

    public AttendedProvider() {
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        logger.debug(">> AttendedProvider:delete() {}", uri);
        SQLiteDatabase db = dbOpener.getWritableDatabase();
        int count;
        // Whole-table codes pass the caller's where straight through, so a null where deletes
        // every row; clearAttended and clearJoined rely on this. Single-id codes prefix an
        // equality test on the server id and wrap any extra where in parentheses, so an OR inside
        // it stays under the id condition.
        switch (sUriMatcher.match(uri)) {
        case ATTENDED:
            count = db.delete(ATTENDED_EVENTS_TABLE_NAME, where, whereArgs);
            break;

        case ATTENDED_ID:
            // Example: attended/42 with where is_attended=1 becomes attended_event_ustvid=42 AND
            // (is_attended=1).
            String eventId = uri.getPathSegments().get(POSITION_OF_EVENTID);
            count = db.delete(ATTENDED_EVENTS_TABLE_NAME, AttendedEventsColumns.ATTENDED_EVENT_USTVID + "=" + eventId
                    + (!Strings.isNullOrEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        case JOINED:
            count = db.delete(JOINED_CHANNELS_TABLE_NAME, where, whereArgs);
            break;

        case JOINED_ID:
            String channelId = uri.getPathSegments().get(POSITION_OF_CHANNELID);
            count = db.delete(JOINED_CHANNELS_TABLE_NAME, JoinedChannelsColumns.JOINED_CHANNEL_USTVID + "=" + channelId
                    + (!Strings.isNullOrEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        logger.debug(">> AttendedProvider:getType() {}", uri);
        return "";
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {

        logger.debug(">> AttendedProvider:insert() {}", uri);
        int uriMatch = sUriMatcher.match(uri);

        // appendTimestamp returns a copy, so a null argument is handled and later puts here never
        // change the caller's ContentValues.
        initialValues = appendTimestamp(initialValues, uriMatch);

        // An insert into either table must carry the status flag. A missing flag throws
        // IllegalArgumentException before the database is opened.
        switch (uriMatch) {
            case ATTENDED: /* fall through */
            case ATTENDED_ID: {
                if(!initialValues.containsKey(AttendedEventsColumns.IS_ATTENDED))
                    throw new IllegalArgumentException("Unknown Attended Status " + uri);
                logger.debug("    isAttended status {}", initialValues.getAsBoolean(AttendedEventsColumns.IS_ATTENDED));
            } break;

            case JOINED: /* fall through */
            case JOINED_ID: {
                if(!initialValues.containsKey(JoinedChannelsColumns.IS_JOINED))
                    throw new IllegalArgumentException("Unknown Joined Status " + uri);
                logger.debug("    isJoined status {}", initialValues.getAsBoolean(JoinedChannelsColumns.IS_JOINED));
            } break;

            default:break;
        }

        long rowId;
        String eventId;
        String tableName;
        String eventColumn;
        String eventIdColumn;
        String eventVal;

        // Chooses the table, the id column and its value. Whole-table URIs require the id in the
        // values. Single-id URIs take the id from the path only when the values lack it, so a
        // value in ContentValues wins over the path.
        switch (uriMatch) {
        case ATTENDED:
            tableName = ATTENDED_EVENTS_TABLE_NAME;
            if (!initialValues.containsKey(AttendedEventsColumns.ATTENDED_EVENT_USTVID)) {
                throw new IllegalArgumentException("Unknown Event Id " + uri);
            }
            eventColumn = AttendedEventsColumns.ATTENDED_EVENT_USTVID;
            eventVal = initialValues.getAsString(AttendedEventsColumns.ATTENDED_EVENT_USTVID);
            eventIdColumn = AttendedEventsColumns._ID;
            break;

        case ATTENDED_ID:
            tableName = ATTENDED_EVENTS_TABLE_NAME;
            if (!initialValues.containsKey(AttendedEventsColumns.ATTENDED_EVENT_USTVID)) {
                // Example: an insert on attended/42 carrying only is_attended stores
                // attended_event_ustvid as 42.
                eventId = ""+uri.getPathSegments().get(POSITION_OF_EVENTID);
                initialValues.put(AttendedEventsColumns.ATTENDED_EVENT_USTVID, eventId);
                eventVal = eventId;
            } else
                eventVal = initialValues.getAsString(AttendedEventsColumns.ATTENDED_EVENT_USTVID);
            eventColumn = AttendedEventsColumns.ATTENDED_EVENT_USTVID;
            eventIdColumn = AttendedEventsColumns._ID;
            break;

        case JOINED:
            tableName = JOINED_CHANNELS_TABLE_NAME;
            if (!initialValues.containsKey(JoinedChannelsColumns.JOINED_CHANNEL_USTVID)) {
                throw new IllegalArgumentException("Unknown Channel Id " + uri);
            }
            eventColumn = JoinedChannelsColumns.JOINED_CHANNEL_USTVID;
            eventVal = initialValues.getAsString(JoinedChannelsColumns.JOINED_CHANNEL_USTVID);
            // Both column classes inherit the same _id name from BaseColumns.
            eventIdColumn = AttendedEventsColumns._ID;
            break;

        case JOINED_ID:
            tableName = JOINED_CHANNELS_TABLE_NAME;
            if (!initialValues.containsKey(JoinedChannelsColumns.JOINED_CHANNEL_USTVID)) {
                initialValues.put(JoinedChannelsColumns.JOINED_CHANNEL_USTVID,""+uri.getPathSegments().get(POSITION_OF_CHANNELID));
                eventVal = ""+uri.getPathSegments().get(POSITION_OF_CHANNELID);
            } else
                eventVal = initialValues.getAsString(JoinedChannelsColumns.JOINED_CHANNEL_USTVID);
            eventColumn = JoinedChannelsColumns.JOINED_CHANNEL_USTVID;
            eventIdColumn = AttendedEventsColumns._ID;
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // an unbound parameter compares as NULL, so a missing value matches no row
        String[] eventArgs = eventVal != null ? new String[] { eventVal } : null;

        SQLiteDatabase db = dbOpener.getWritableDatabase();
    	// The existence check and the following update or insert run in one transaction. If either
    	// throws, endTransaction is reached without setTransactionSuccessful and the work is
    	// rolled back.
    	db.beginTransaction();
    	Cursor c = null;
        try{
            c = db.query(tableName, new String[] { eventIdColumn, eventColumn }, eventColumn + " = ?", eventArgs,
                    null, null, null);

            // An existing row for the id is updated in place, keeping its _id, instead of a second
            // row being inserted for the same id.
            if(c.getCount()>0){
                // On this branch rowId holds the number of updated rows rather than a row id. In
                // either branch, a positive value means something was written.
                rowId = db.update(tableName, initialValues, eventColumn + " = ?", eventArgs);
            }else{
                // SQLiteDatabase.insert returns -1 on failure, which leads to the exception below.
                rowId = db.insert(tableName,null, initialValues);
            }
            db.setTransactionSuccessful();
        }finally{
            if(c!=null)c.close();
            db.endTransaction();
        }

        // The returned Uri is the request URI itself, not a URI for the new row.
        if (rowId > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public boolean onCreate() {
        logger.debug(">> AttendedProvider:onCreate() ");
        dbOpener = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        logger.debug(">> AttendedProvider:query() {}", uri);
        // Both tables have a timestamp column, so this shared default order works for either
        // table.
        String defaultSortOrder = ProviderConsts.DEFAULT_SORT_ORDER;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        // For single-id codes, the builder ANDs the appendWhere id condition with the caller's
        // selection.
        switch (sUriMatcher.match(uri)) {
        case ATTENDED:
            qb.setTables(ATTENDED_EVENTS_TABLE_NAME);
            break;

        case ATTENDED_ID:
            qb.setTables(ATTENDED_EVENTS_TABLE_NAME);
            qb.appendWhere(AttendedEventsColumns.ATTENDED_EVENT_USTVID
                    + "=" + uri.getPathSegments().get(POSITION_OF_EVENTID));
            break;

        case JOINED:
            qb.setTables(JOINED_CHANNELS_TABLE_NAME);
            break;

        case JOINED_ID:
            qb.setTables(JOINED_CHANNELS_TABLE_NAME);
            qb.appendWhere(JoinedChannelsColumns.JOINED_CHANNEL_USTVID + "="
                    + uri.getPathSegments().get(POSITION_OF_CHANNELID));
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        if (Strings.isNullOrEmpty(sortOrder))
            orderBy = defaultSortOrder;
        else
            orderBy = sortOrder;

        // Get the database and run the query
        SQLiteDatabase db = dbOpener.getReadableDatabase();
        // A null projection returns every column; any names that are given must exist in the
        // chosen table.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues initialValues, String where, String[] whereArgs) {

        logger.debug(">> AttendedProvider:update() {}", uri);
        int uriMatch = sUriMatcher.match(uri);

        initialValues = appendTimestamp(initialValues, uriMatch);

        // Values without the status flag are dropped: observers are still notified and 0 is
        // returned without the database being touched.
        switch (uriMatch) {
            case ATTENDED: /* fall through */
            case ATTENDED_ID: {
                if(!initialValues.containsKey(AttendedEventsColumns.IS_ATTENDED))
                    {getContext().getContentResolver().notifyChange(uri, null); return 0;}
            } break;

            case JOINED: /* fall through */
            case JOINED_ID: {
                if(!initialValues.containsKey(JoinedChannelsColumns.IS_JOINED))
                    {getContext().getContentResolver().notifyChange(uri, null); return 0;}
            } break;

            default:{
                break;
            }
        }

        int count;
        String eventId;
        String finalAttendWhere;
        String finalJoinWhere;

        SQLiteDatabase db = dbOpener.getWritableDatabase();

        // Only single-id URIs can be updated; whole-table codes throw IllegalArgumentException
        // after the database has been opened.
        switch (uriMatch) {
        case ATTENDED:
            throw new IllegalArgumentException("Unknown URI " + uri);

        case ATTENDED_ID:
            eventId = uri.getPathSegments().get(POSITION_OF_EVENTID);
            // Example: attended/42 with a null where updates rows matching
            // attended_event_ustvid=42.
            finalAttendWhere = createUpdateWhereString(AttendedEventsColumns.ATTENDED_EVENT_USTVID, eventId, where);
            count = db.update(ATTENDED_EVENTS_TABLE_NAME, initialValues, finalAttendWhere, whereArgs);
            break;

        case JOINED:
            throw new IllegalArgumentException("Unknown URI " + uri);

        case JOINED_ID:
            String channelId = uri.getPathSegments().get(POSITION_OF_CHANNELID);
            finalJoinWhere = createUpdateWhereString(JoinedChannelsColumns.JOINED_CHANNEL_USTVID, channelId, where);
            count = db.update(JOINED_CHANNELS_TABLE_NAME, initialValues, finalJoinWhere, whereArgs);
            break;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Builds column=value and appends " AND (where)" only when where is non-empty. Example: column
     * joined_channel_ustvid, value 7 and where is_joined=1 give joined_channel_ustvid=7 AND
     * (is_joined=1). The value is written into the SQL text, not bound as an argument.
     */
    private static String createUpdateWhereString(String column, String value, String where) {
        return column + "=" + value +
                (!Strings.isNullOrEmpty(where) ?
                        " AND (" + where + ')'
                        : "");
    }

    /**
     * Copies the values, or starts an empty set for null, and puts the current epoch milliseconds
     * under timestamp for the four table codes unless the caller already set one. Any other code
     * gets the copy unchanged.
     */
    private static ContentValues appendTimestamp(final ContentValues in, final int forUri) {
        final Long now = Long.valueOf(System.currentTimeMillis());
        ContentValues ret;
        if(in != null)
            ret = new ContentValues(in);
        else
            ret = new ContentValues();

        switch (forUri) {
            case ATTENDED: /* fall through */
            case ATTENDED_ID: {
                if (!ret.containsKey(AttendedEventsColumns.TIMESTAMP))
                    ret.put(AttendedEventsColumns.TIMESTAMP, now);
            } break;

            case JOINED: /* fall through */
            case JOINED_ID: {
                if (!ret.containsKey(JoinedChannelsColumns.TIMESTAMP))
                    ret.put(JoinedChannelsColumns.TIMESTAMP, now);
                break;
            }
            default: break;
        }
        return ret;
    }
}
