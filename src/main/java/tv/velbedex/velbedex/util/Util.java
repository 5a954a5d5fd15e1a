/*
 * Formats values for display. Elapsed time becomes a just-now text, minutes, hours, days or a
 * short date; large counts get SI suffixes; and mixed-direction text is split into one line per
 * run. The public friendly-time variants differ only in which string resources wrap the result.
 * They all route through the six-argument getFriendlyTime, which compares against the current
 * clock unless it is given a reference time.
 */
package tv.velbedex.velbedex.util;

import android.content.Context;

import java.text.Bidi;
import java.text.DateFormat;

import tv.velbedex.velbedex.R;

public class Util {

    private Util() {
        // no instance needed
    }

    /**
     * Works in seconds on the absolute gap, so past and future times format alike. Up to 120 s
     * gives the just-now text, below 7201 s gives whole minutes, up to 172801 s whole hours, up to
     * 864001 s whole days, and anything beyond that the time itself as a short date. For example,
     * a gap of 150 s floors to 2 minutes and 9000 s floors to 2 hours. A null context yields an
     * empty string.
     */
    public static String getFriendlyTime(long refTime, long time, Context context, int justNow,
            int justNowStrResource, int friendlyDateStrResource) {

        String result = "";
        if (context != null) {
            double diff;
            // Values below 864000000 are taken as the gap itself in milliseconds rather than as a
            // timestamp, so refTime is ignored for them.
            if (time < 864000000) {
                diff = (double) time;
            } else {
                diff = refTime - time;
            }

            diff /= 1000;
            if (Math.abs(diff) <= 120) {
                // A justNow of 0 selects the built-in less-than-a-minute text.
                if (justNow == 0) {
                    result = context.getString(R.string.tbl_event_less_than_a_minute);
                } else {
                    result = context.getString(justNow);
                }
            } else if (Math.abs(diff) < 7201) {
                int floor = (int) Math.floor(Math.abs(diff) / 60);
                result = getSingularOrPluralString(context, R.string.tbl_event_minute, R.string.tbl_event_minutes, floor);

                // A non-zero wrapper resource receives the count phrase as its format argument,
                // while 0 leaves the phrase bare.
                if (justNowStrResource != 0) {
                    result = context.getString(justNowStrResource, result);
                }
            } else if (Math.abs(diff) <= 172801) {
                int floor = (int) Math.floor(Math.abs(diff) / 3600);
                result = getSingularOrPluralString(context, R.string.tbl_event_hour, R.string.tbl_event_hours, floor);
                if (justNowStrResource != 0) {
                    result = context.getString(justNowStrResource, result);
                }
            } else if (Math.abs(diff) <= 864001) {
                int floor = (int) Math.floor(Math.abs(diff) / 86400);
                result = getSingularOrPluralString(context, R.string.tbl_event_day, R.string.tbl_event_days, floor);
                if (justNowStrResource != 0) {
                    result = context.getString(justNowStrResource, result);
                }
            } else {
                DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                result = formatter.format(time);
                if (friendlyDateStrResource != 0) {
                    result = context.getString(friendlyDateStrResource, result);
                }
            }
        }
        return result;
    }

    /**
     * Picks the singular form only for the exact value 1, and passes the value as the format
     * argument to whichever resource is chosen.
     */
    private static String getSingularOrPluralString(Context context, int singularResId, int pluralResId, int value) {
        if (value == 1) {
            return context.getString(singularResId, value);
        } else {
            return context.getString(pluralResId, value);
        }
    }

    /**
     * Scales by the power of 1000 given by the base-1000 logarithm and keeps one decimal. For
     * example, 1500 gives exp 1 and "1.5k", and 2500000 gives exp 2 and "2.5M". Counts below 1000,
     * negatives included, are returned unchanged. The decimal separator follows the default
     * locale.
     */
    public static String largeNumberToSIString(long count) {
        final char[] suffixes = "kMGTPE".toCharArray();

        if (count < 1000) {
            return Long.toString(count);
        }
        // Long.MAX_VALUE reaches exp 6, the last suffix, so the index stays in range.
        int exp = (int) (Math.log(count) / Math.log(1000));
        return String.format("%.1f%s", count / Math.pow(1000, exp), suffixes[exp - 1]);
    }

    public static String getFriendlyTime(long time, Context context, int justNow, int justNowStrResource,
            int friendlyDateStrResource) {
        return getFriendlyTime(System.currentTimeMillis(), time, context, justNow, justNowStrResource,
                friendlyDateStrResource);
    }

    public static String getFriendlyTimeForUpcomingBroadcast(long startTimeUTCInMs, Context context) {
        long nowUTCInMs = System.currentTimeMillis();

        // Only the wording differs between the branches, because the gap is formatted by its
        // absolute size either way.
        if (startTimeUTCInMs >= nowUTCInMs) {
            // Broadcast will start in the future
            return Util.getFriendlyTime(startTimeUTCInMs,
                    context,
                    R.string.tbl_listitem_show_is_going_live_just_now,
                    R.string.tbl_listitem_show_is_going_live,
                    R.string.tbl_listitem_show_is_going_live_date);

        } else {
            // Broadcast should have started in the past
            return Util.getFriendlyTime(startTimeUTCInMs,
                    context,
                    R.string.tbl_event_should_have_started_less_than_a_minute,
                    R.string.tbl_event_should_have_started,
                    R.string.tbl_event_should_have_started_date);
        }
    }

    public static String getFriendlyTimeForRecorded(long recordingTimeUTCInMs, Context context) {
        return Util.getFriendlyTime(recordingTimeUTCInMs,
                context,
                R.string.tbl_event_recorded_just_now,
                R.string.tbl_event_recorded,
                R.string.tbl_event_recorded_date);
    }

    public static String getFriendlyTimeForLiveBroadcast(long startTimeUTCInMs, Context context) {
        return Util.getFriendlyTime(startTimeUTCInMs,
                context,
                R.string.tbl_event_went_live_just_now,
                R.string.tbl_event_went_live,
                R.string.tbl_event_went_live_date);
    }

    public static String getFriendlyTimeForChat(long timeInMillis, Context context) {
        return Util.getFriendlyTime(timeInMillis,
                context,
                R.string.tbl_event_just_now,
                R.string.tbl_listitem_chat,
                R.string.tbl_listitem_chat_date);
    }

    /**
     * Returns the text unchanged when it is all one direction. Otherwise it puts a line break
     * between consecutive runs under a left-to-right base direction, so a Latin word followed by a
     * Hebrew word becomes two lines.
     */
    public static String toDirectionSafeText(String text) {
        Bidi bidi = new Bidi(text, Bidi.DIRECTION_LEFT_TO_RIGHT);
        if (bidi.isMixed()) {
            StringBuilder result = new StringBuilder();

            int[] v = new int[bidi.getRunCount()];

            v[0] = bidi.getRunStart(0);

            for (int i = 0; i < v.length - 1; i++) {
                v[i+1] = bidi.getRunStart(i+1);
                result.append(text.substring(v[i], v[i+1]));
                result.append("\n");
            }
            // The last run extends to the end of the text and gets no trailing break.
            result.append(text.substring(v[v.length - 1]));
            return result.toString();
        }
        return text;
    }
 }
