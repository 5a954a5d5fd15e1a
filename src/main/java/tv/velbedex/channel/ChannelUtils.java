package tv.velbedex.channel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import quince.Strings;

import tv.velbedex.ve.remoteservice.data.FeaturedEvents;

public final class ChannelUtils {

    private static final DateFormat RGW_DATE_FORMAT;

    static {
        RGW_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        RGW_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("PST8PDT"));
    }

    private static long parseLong(final String s) {
        try {
            // Null, empty or non-numeric input gives 0.
            return Strings.isNullOrEmpty(s) ? 0L : Long.parseLong(s);
        } catch (final NumberFormatException e) {
            return 0L;
        }
    }

    public static Channel toChannel(final FeaturedEvents.FeaturedEvent e) {
        return new UpcomingChannel(
                parseLong(e.channelId), e.channelTitle, e.channelPicture, e.channelPictureFeatured, e.eventDescription,
                parseLong(e.eventId), rgwDateToLong(e.eventStartPst), e.eventTitle, e.followed
        );
    }

    /**
     * Synchronized: the one SimpleDateFormat is not thread-safe, and the list loaders parse on
     * their own threads at the same time.
     */
    public static synchronized long rgwDateToLong(final String rgwDate) {
        try {
                final Date date;
                // The text is read as Pacific time, with the offset in effect on that date, so
                // 10:00:00 becomes 10:00 Pacific. Null or unparsable input gives 0.
                if (rgwDate != null && (date = RGW_DATE_FORMAT.parse(rgwDate)) != null) {
                    return date.getTime();
                }
        } catch (final ParseException ignored) {
        }

        return 0L;
    }
}
