/*
 * Static helpers for channel data: one combines two partial LiveChannel records into one, and two
 * convert date strings and timestamps. The two DateFormat instances are shared, so each is used
 * only under a lock.
 */
package tv.velbedex.library.player.impl;

import com.google.common.base.Strings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import tv.velbedex.library.player.data.LiveChannel;
import tv.velbedex.library.player.data.VideoCodecInfo;

/**
 * Utility methods.
 * 
 */
public final class ChannelUtils {
	
	/**
	 * Field by field, values from a take precedence over b: a positive id, a non-empty string, or
	 * a non-null codec info from a wins, and otherwise b's value is used. Booleans are OR-ed, so a
	 * flag set in either input stays set. The viewer count is the larger of the two, for example
	 * 10 and 25 give 25, and the follower count always comes from b. If a is null, b is returned
	 * unchanged, even when b is null.
	 */
	public static final LiveChannel merge(LiveChannel a, LiveChannel b) {
		if (a != null) {
			if (b != null) {
				final long chid_f = a.getId();
				final String chname_f = a.getChannelTitle();
				final String title_f = a.getTitle();
				final String uname_f = a.getUsername();
				final String thumb_f = a.getThumbnailUrl();
				final boolean featured_f = a.isFeatured();
				final boolean followed_f = a.isFollowed();
				final boolean threed_f = a.is3D();
				final int vnumber_f = a.getViewerNumber();
				final String desc_f = a.getDescription();
				final String startDate_f = a.getStartDate();
				final boolean online_f = a.isOnline();
				final boolean chat_f = a.statusOfChat();
				final boolean social_f= a.statusOfSocialStream();
				final VideoCodecInfo vci_f = a.getVideoCodecInfo();
				
				b = new LiveChannel(chid_f > 0 ? chid_f : b.getChannelId(),
						(!Strings.isNullOrEmpty(chname_f)) ? chname_f : b.getChannelTitle(),
						(!Strings.isNullOrEmpty(title_f)) ? title_f : b.getTitle(),
						(!Strings.isNullOrEmpty(uname_f)) ? uname_f : b.getUsername(),
						(!Strings.isNullOrEmpty(thumb_f)) ? thumb_f : b.getThumbnailUrl(),
						featured_f || b.isFeatured(), followed_f || b.isFollowed(), threed_f || b.is3D(),
						Math.max(vnumber_f, b.getViewerNumber()), b.getFollowerNumber(),
						(!Strings.isNullOrEmpty(desc_f)) ? desc_f : b.getDescription(), 
						(!Strings.isNullOrEmpty(startDate_f) ? startDate_f : b.getStartDate()),
								online_f || b.isOnline(),
								chat_f || b.statusOfChat(),
								social_f || b.statusOfSocialStream(),
								vci_f != null ? vci_f : b.getVideoCodecInfo());
			} else {
				// With only a present, a itself is returned rather than a copy.
				b = a;
			}
		}
		return b;
	}	
	
	private static final DateFormat RGW_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	static {
		// Pins parsing to US Pacific time with daylight saving, so the result does not depend on
		// the device time zone.
		RGW_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("PST8PDT"));
	}

	/**
	 * Returns milliseconds since the epoch, or 0 for null or unparsable input. It is synchronized
	 * on the class because SimpleDateFormat is not thread-safe.
	 */
	public static synchronized long rgwDateToLong(final String dateStr) {
		long ret = 0;
		if (dateStr != null) {
			try {
				final Date d = RGW_DATE_FORMAT.parse(dateStr);
				// The string is parsed directly as Pacific time, with the offset valid at that date.
				ret = d.getTime();
			} catch (ParseException e) {
				// ignore
			}
		}
		return ret;
	}	

	/**
	 * SHORT style in the default locale, created once at class load.
	 */
	private static final DateFormat TARGET_DATE_FORMAT = DateFormat.getDateInstance(DateFormat.SHORT);
	/**
	 * Converting a UNIX timestamp to a human readable string using the default date format. 
	 */
	public static String toDateString(long dateLong) {
		// Locks on the format itself, because DateFormat instances are not thread-safe. The
		// argument is passed to Date as milliseconds since the epoch.
		synchronized (TARGET_DATE_FORMAT) {
			return TARGET_DATE_FORMAT.format(new Date(dateLong));
		}
	}
}
