/*
 * Shared singleton that turns event attendance states into single-id upserts on the attended
 * provider and can wipe the whole table. initialze must receive a Context before any other call,
 * because every method reads the context through the one instance.
 */
package tv.velbedex.contentcache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import tv.velbedex.library.player.data.UpcomingChannel;

/**
 * Sets attended information in the database for given events.
 */
public class AttendingController
{
    /**
     * Set by initialze and null until then, so an earlier call throws NullPointerException.
     */
    private Context context;

    private static final AttendingController instance = new AttendingController();

    public static void initialze(Context appContext)
    {
        instance.context = appContext;
    }


    public static void setEventAttended(UpcomingChannel upcomingChannel)
    {
        // Both the id and the attended state come from the channel object.
        long eventId = upcomingChannel.getId();
        boolean isAttending = upcomingChannel.isEventAttended();
        setEventAttended(eventId, isAttending);
    }
    public static void setEventAttended(String eventId, boolean isAttending)
    {
        instance.setEventAttendedStatus(eventId, isAttending);
    }
    public static void setEventAttended(long eventId, boolean isAttending)
    {
        instance.setEventAttendedStatus(""+eventId, isAttending);
    }

    private void setEventAttendedStatus(final String eventId, final boolean isAttending)
    {
    	Uri insertUri = Uri.withAppendedPath(ProviderConsts.ATTENDED_CONTENT_URI, ""+eventId);
        ContentValues cv = new ContentValues();
        // ContentValues binds a Boolean as 1 or 0, so the INTEGER column holds CONST_TRUE or
        // CONST_FALSE.
        cv.put(ProviderConsts.AttendedEventsColumns.IS_ATTENDED, Boolean.valueOf(isAttending));

        ContentResolver resolver = context.getContentResolver();
        resolver.insert(insertUri, cv);
    }

    public static void clearAttended()
    {
        // Deleting the whole-table URI with a null where makes the provider remove every attended
        // row.
        ContentResolver resolver = instance.context.getContentResolver();
        //delete all rows
        resolver.delete(ProviderConsts.ATTENDED_CONTENT_URI, null, null);
    }
}
