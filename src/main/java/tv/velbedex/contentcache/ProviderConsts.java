/*
 * Shared names for the attended provider: its authority, content URIs, per-table column names, and
 * an enum that maps each content kind to a path name and a column projection. The content URIs are
 * built from the enum constant names, giving the attended and joined paths that the provider's
 * UriMatcher registers.
 */
package tv.velbedex.contentcache;

import android.net.Uri;
import android.provider.BaseColumns;

final public class ProviderConsts
{
    public static final String AUTHORITY = "tv.velbedex.velbedex.provider.AttendedProvider";

    public enum ContentType
    {
        attended ( 0 ),
        joined ( 1 );

        /**
         * mId chooses the branch in getTableName and getColumns.
         */
        private ContentType ( int id ) { mId = id; }

        int mId;

        /**
         * Returns the URI path name, not the SQL table name that the provider uses internally.
         */
        public String getTableName()
        {
            String name = "";

            switch( mId )
            {
                case 0:
                    name = "attended";
                    break;

                case 1:
                    name = "joined";
                    break;
            }

            return name;
        }

        /**
         * Builds a projection that renames each table's own columns to the UniversalColumns names,
         * so the same reading code handles either table. Example: for joined, is_joined is read as
         * value and joined_channel_ustvid as ustvid.
         */
        public String[] getColumns()
        {
            String[] columns = null;
            switch( mId )
            {
                case 0:
                    columns = new String[] {"_id as " + UniversalColumns._ID,
                            AttendedEventsColumns.ATTENDED_EVENT_USTVID + " as " + UniversalColumns.USTVID,
                            AttendedEventsColumns.TIMESTAMP + " as " + UniversalColumns.TIMESTAMP,
                            AttendedEventsColumns.IS_ATTENDED + " as " + UniversalColumns.VALUE };

					break;

                case 1:
                    columns = new String[] {"_id as " + UniversalColumns._ID,
                            JoinedChannelsColumns.JOINED_CHANNEL_USTVID + " as " + UniversalColumns.USTVID,
                            JoinedChannelsColumns.TIMESTAMP + " as " + UniversalColumns.TIMESTAMP,
                            JoinedChannelsColumns.IS_JOINED + " as " + UniversalColumns.VALUE };
					break;
            }

            return columns;
        }
    }

    /**
     * These match the 1 and 0 that Boolean status values are stored as.
     */
    public static final int CONST_FALSE = 0;
    public static final int CONST_TRUE = 1;

    public static final Uri JOINED_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + ContentType.joined);
    public static final Uri ATTENDED_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
            + ContentType.attended);
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * The timestamp column exists in both tables, so this sort order suits either.
     */
    public static final String DEFAULT_SORT_ORDER = "timestamp";

    public static final class AttendedEventsColumns implements BaseColumns {
        public static final String ATTENDED_EVENT_USTVID = "attended_event_ustvid";
        public static final String IS_ATTENDED = "is_attended";
        public static final String TIMESTAMP = "timestamp";
    }

    public static final class JoinedChannelsColumns implements BaseColumns {
        public static final String JOINED_CHANNEL_USTVID = "joined_channel_ustvid";
        public static final String IS_JOINED = "is_joined";
        public static final String TIMESTAMP = "timestamp";
    }

    /**
     * Alias names used by ContentType.getColumns; _ID comes from BaseColumns.
     */
    public static final class UniversalColumns implements BaseColumns {
        public static final String USTVID = "ustvid";
        public static final String TIMESTAMP = "timestamp";
        public static final String VALUE = "value";
    }
}
