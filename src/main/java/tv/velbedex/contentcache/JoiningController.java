/*
 * Singleton that records channel joined states as single-id upserts on the provider's joined table
 * and can clear that table. initialze must supply a Context first, because every method uses the
 * stored one.
 */
package tv.velbedex.contentcache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import tv.velbedex.library.player.data.Channel;

/**
 * Sets joined information in the database for given channels.
 */
public class JoiningController
{
    /**
     * Null until initialze runs, so an earlier call throws NullPointerException.
     */
    private Context context;

    private static final JoiningController instance = new JoiningController();

    public static void initialze(Context appContext)
    {
        instance.context = appContext;
    }


    /**
     * The joined state comes from the channel's followed flag.
     */
    public static void setChannelJoined(Channel channel)
    {
        long channelId = channel.getChannelId();
        boolean isJoined = channel.isFollowed();
        setChannelJoined(channelId, isJoined);
    }
    public static void setChannelJoined(String channelId, boolean isJoined)
    {
        instance.setChannelJoinedStatus(channelId, isJoined);
    }
    public static void setChannelJoined(long channelId, boolean isJoined)
    {
        instance.setChannelJoinedStatus(""+channelId, isJoined);
    }

    private void setChannelJoinedStatus(final String channelId, final boolean isJoined)
    {
        Uri insertUri = Uri.withAppendedPath(ProviderConsts.JOINED_CONTENT_URI, ""+channelId);
        ContentValues cv = new ContentValues();
        cv.put(ProviderConsts.JoinedChannelsColumns.IS_JOINED, Boolean.valueOf(isJoined));

        ContentResolver resolver = context.getContentResolver();
        resolver.insert(insertUri, cv);
    }

    public static void clearJoined()
    {
        // Deleting the whole-table URI with no where removes all joined rows.
        ContentResolver resolver = instance.context.getContentResolver();
        //delete all rows
        resolver.delete(ProviderConsts.JOINED_CONTENT_URI, null, null);
    }
}
