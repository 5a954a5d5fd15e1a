/*
 * Turns a timestamp into a localized relative duration, such as minutes or months, by picking the
 * largest fitting unit and a singular or plural string resource for the count.
 */
package tv.velbedex.ve.objects.base;

import android.content.Context;

import java.util.Date;

import quince.Preconditions;

import tv.velbedex.ve.R;

/**
 * Class to format date and time format of timestamps
 **/
public final class DateTimeUtils {

    /**
     * All units are milliseconds; MONTH is a flat 30 days and YEAR is 365 days and 6 hours.
     */
    private static final long MINUTE = 60000;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY + 6 * HOUR;

    private DateTimeUtils() {
    }

    /**
     * Measures against the device clock at the moment of the call.
     */
    public static String displayFormattedTime(Context context, long startTime) {
        return displayFormattedTime(context, startTime, new Date().getTime());
    }

    public static String displayFormattedTime(Context context, long startTime, long currentTime) {
        Preconditions.checkNotNull(context, "context can not be null");

        // A value below ten days is taken as a duration already, not as a moment, and larger
        // values are subtracted from currentTime; for example a startTime of 7200000 gives two
        // hours whatever currentTime is.
        double diff = startTime < 10 * DAY ? startTime : currentTime - startTime;

        String result;

        // Each bound is inclusive and every count is floored, so exactly one HOUR shows as 60
        // minutes, 90 minutes shows as 1 hour, and 8 days falls in the weeks branch as 1 week.
        if (diff <= HOUR) {
            //show in minutes
            int minute = (int) Math.floor(diff / MINUTE);
            result = (minute == 0 ? context.getString(R.string.ve_timeformat_less_than_a_minute) : getString(
                    context, R.string.ve_timeformat_minute, R.string.ve_timeformat_minutes, minute));
        } else if (diff <= DAY) {
            //show in hours
            int hour = (int) Math.floor(diff / HOUR);
            result = getString(context, R.string.ve_timeformat_hour, R.string.ve_timeformat_hours, hour);
        } else if (diff <= WEEK) {
            //show in days
            int day = (int) Math.floor(diff / DAY);
            result = getString(context, R.string.ve_timeformat_day, R.string.ve_timeformat_days, day);
        } else if (diff <= MONTH) {
            //show in weeks
            int week = (int) Math.floor(diff / WEEK);
            result = getString(context, R.string.ve_timeformat_week, R.string.ve_timeformat_weeks, week);
        } else if (diff <= YEAR) {
            //show in months
            int month = (int) Math.floor(diff / MONTH);
            result = getString(context, R.string.ve_timeformat_month, R.string.ve_timeformat_months, month);
        } else {
            //show in years
            int year = (int) Math.floor(diff / YEAR);
            result = getString(context, R.string.ve_timeformat_year, R.string.ve_timeformat_years, year);
        }
        return result;
    }

    /**
     * Uses the singular resource only for exactly 1; zero and every other count take the plural,
     * and the count is passed as the format argument.
     */
    private static String getString(Context context, int singular, int plural, int time) {
        return time == 1 ? context.getString(singular, time) : context.getString(plural, time);
    }
}
