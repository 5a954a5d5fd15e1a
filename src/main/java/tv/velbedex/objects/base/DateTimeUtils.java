/*
 * Turns a timestamp or duration into a short localized phrase counting minutes, hours, days,
 * weeks, months or years. The input is first reduced to a duration, then checked against rising
 * thresholds, each inclusive at its top. The count is the floor of the duration divided by that
 * unit, formatted with a singular or plural string resource.
 */
package tv.velbedex.objects.base;

import android.content.Context;

import java.util.Date;

import quince.Preconditions;

import tv.velbedex.velbedex.R;

/**
 * Date-Time related helper methods
 */
public final class DateTimeUtils {

    private static final long MINUTE                         = 1000l * 60;
    private static final long HOUR                           = MINUTE  * 60;
    private static final long DAY                            = HOUR    * 24;
    private static final long WEEK                           = DAY     * 7;
    private static final long MONTH                          = DAY     * 30;
    /**
     * 36525 / 100 gives 365.25 days; multiplying before dividing keeps the long arithmetic exact
     * at 31,557,600,000 ms.
     */
    private static final long YEAR                           = DAY     * 36525 / 100;

    private DateTimeUtils() { }

    public static String displayFormattedTime(Context context, long timestampInMilliseconds) {
        // Measures against the current wall clock; the three-argument form takes a fixed now
        // instead, giving repeatable results.
        return displayFormattedTime(context, timestampInMilliseconds, new Date().getTime());
    }

    public static String displayFormattedTime(Context context, long timestampInMilliseconds, long fixedCurrentTimeInMilliseconds) {
        Preconditions.checkNotNull(context, "context can not be null");

        String output;

        double inputInMilliseconds;

        // values below ten days are taken as a duration, larger ones as a point in time
        if(timestampInMilliseconds < DAY * 10) {
            inputInMilliseconds = timestampInMilliseconds;
        } else {
            inputInMilliseconds = fixedCurrentTimeInMilliseconds - timestampInMilliseconds;
        }

        // A timestamp 90 minutes before now gives 5,400,000 ms, which is above HOUR, so the hours
        // branch yields floor(1.5) = 1 and the singular resource; exactly one hour stays here and
        // reads as 60 minutes.
        if(inputInMilliseconds <= HOUR ) {
            double value = Math.floor(inputInMilliseconds / MINUTE);
            if(value == 0) {
                output = context.getString(R.string.ve_timeformat_less_than_a_minute);
            } else {
                output = getString(context, R.string.ve_timeformat_minute, R.string.ve_timeformat_minutes, (int)value);
            }
        } else if(inputInMilliseconds <= DAY) {
            output = getString(context, R.string.ve_timeformat_hour, R.string.ve_timeformat_hours, (int)Math.floor(inputInMilliseconds / HOUR));
        } else if(inputInMilliseconds <= WEEK) {
            output = getString(context, R.string.ve_timeformat_day, R.string.ve_timeformat_days, (int)Math.floor(inputInMilliseconds / DAY));
        } else if(inputInMilliseconds <= MONTH) {
            output = getString(context, R.string.ve_timeformat_week, R.string.ve_timeformat_weeks, (int)Math.floor(inputInMilliseconds / WEEK));
        } else if(inputInMilliseconds <= YEAR) {
            output = getString(context, R.string.ve_timeformat_month, R.string.ve_timeformat_months, (int)Math.floor(inputInMilliseconds / MONTH));
        } else {
            output = getString(context, R.string.ve_timeformat_year, R.string.ve_timeformat_years, (int)Math.floor(inputInMilliseconds / YEAR));
        }

        return output;
    }

    private static String getString(Context context, int singular, int plural, int value) {
        // Only a value of exactly 1 takes the singular resource; the value is passed as the format
        // argument either way.
        return value == 1 ? context.getString(singular, value) : context.getString(plural, value);

    }
}
