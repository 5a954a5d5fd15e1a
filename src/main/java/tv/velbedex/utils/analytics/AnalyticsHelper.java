/*
 * Turns player-side failure enums and stream metadata into the labels and values that the
 * Analytics facade records. It also holds a fixed table from screen classes to screen-view events,
 * which onResume passes to Analytics. The methods are static and keep no state of their own apart
 * from that table, which is filled once when the class is initialised.
 */
package tv.velbedex.utils.analytics;

import android.os.Build;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

import tv.velbedex.analytics.Analytics;
import tv.velbedex.analytics.Analytics.Event;
import tv.velbedex.library.player.data.PlaybackError;
import tv.velbedex.library.player.data.UMSRejectReason;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.list.PhoneChannelList;
import tv.velbedex.loginmodule.activities.CreateShowFragment;
import tv.velbedex.loginmodule.activities.PhoneCreateShow;
import tv.velbedex.loginmodule.activities.PhoneForgotPassword;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.loginmodule.activities.PhoneRegisterUser;
import tv.velbedex.loginmodule.activities.PhoneRoomSelector;
import tv.velbedex.loginmodule.activities.PhoneVerification;
import tv.velbedex.loginmodule.activities.TabletRegisterUser;
import tv.velbedex.velbedex.OldPhoneBroadcastScreen;
import tv.velbedex.velbedex.PhoneFavouritesScreen;
import tv.velbedex.velbedex.PhonePlayerScreen;
import tv.velbedex.velbedex.PhoneSearchScreen;
import tv.velbedex.velbedex.PhoneVideoDetails;
import tv.velbedex.velbedex.TabletBrowseScreen;
import tv.velbedex.velbedex.TabletEventScreen;
import tv.velbedex.velbedex.TabletFavouritesScreen;
import tv.velbedex.velbedex.TabletSearchScreen;
import tv.velbedex.velbedex.fragments.LoginFragment;
import tv.velbedex.velbedex.settings.SettingsAbout;
import tv.velbedex.velbedex.settings.SettingsAccount;
import tv.velbedex.velbedex.settings.SettingsActivity;
import tv.velbedex.velbedex.settings.SettingsBroadcast;

public class AnalyticsHelper {
	/**
	 * These labels are sent for UMS rejections. GeoLock and AgeLock each get their own label, and
	 * every other reason is reported as the generic lock label.
	 */
	private static final String LABEL_FAIL_GEOLOCK = "Geo Lock";
	private static final String LABEL_FAIL_AGELOCK = "Age Lock";
	private static final String LABEL_FAIL_OTHERLOCK = "Other Lock";

	/**
	 * These labels are sent for playback failures. The offline label doubles as the fallback for
	 * any error that is not listed in playbackError.
	 */
	private static final String LABEL_FAIL_OFFLINE = "Channel Offline";
	private static final String LABEL_FAIL_MISSING = "Video Missing";

	
	/**
	 * Picks the label from the enum value and forwards the channel data unchanged. A null reason
	 * makes the enum switch throw NullPointerException before anything is sent.
	 */
	public static void UMSReject(Long channelID, String channelTitle, UMSRejectReason reason) {
		final String reservedReason;
		
		switch (reason) {
		case GeoLock: reservedReason = LABEL_FAIL_GEOLOCK; break;
		case AgeLock: reservedReason = LABEL_FAIL_AGELOCK; break;
		default: reservedReason = LABEL_FAIL_OTHERLOCK;
		}
		
		Analytics.UMSReject(channelID, channelTitle, reservedReason);
	}
	
	/**
	 * Reads element 0 of the AMF payload, then its "meta" child, and reports the category ids and
	 * names found there. If either level is absent, nothing is reported.
	 */
	public static void onUMSMetaInfo(AmfObject amf)  {
		final AmfObject channelStartObj = amf.chainExtract(0);
		if (channelStartObj != null) {
			final AmfObject metaObj = channelStartObj.chainExtract("meta");
			if (metaObj != null) {
				// -1 is passed as the fallback for an absent id. Absent names become "" through
				// nullToEmpty, so Analytics never receives a null title.
				final int mainCategoryId = metaObj.chainExtractInt("mainCategoryId", -1);
				final String mainCategoryTitle = Strings.nullToEmpty(metaObj.chainExtractString("mainCategoryName"));
				final int subCategoryId = metaObj.chainExtractInt("subCategoryId", -1);
				final String subCategoryTitle = Strings.nullToEmpty(metaObj.chainExtractString("subCategoryName"));
				
				Analytics.onUMSMetaInfo(mainCategoryId, mainCategoryTitle, subCategoryId, subCategoryTitle);
			}
		}
	}
	
	public static void playbackError(Long channelID, String channelTitle, PlaybackError playbackError) {
		final String reservedReason;
		
		switch (playbackError) {
		// The mapping is MissingVideo to "Video Missing" and ChannelOffline to "Channel Offline".
		// Any other error is also reported as "Channel Offline".
		case ChannelOffline: reservedReason = LABEL_FAIL_OFFLINE; break;
		case MissingVideo: reservedReason = LABEL_FAIL_MISSING; break;
		default: reservedReason = LABEL_FAIL_OFFLINE;
		}
		
		Analytics.playbackError(channelID, channelTitle, reservedReason);
	}	

	/**
	 * The double-brace form builds an anonymous HashMap subclass whose instance initialiser runs
	 * the put calls below when the class loads. A screen class that is not put here has no event
	 * in the table.
	 */
	public static final Map<Class<?>, Event> MAPPED_SCREENS = new HashMap<Class<?>, Event>() {{
		// GINGERBREAD_MR1 is API level 10, so the tablet screens are registered only on API 11 and
		// above. On older devices those classes are absent from the map.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			put(TabletBrowseScreen.class, Event.TabletBrowse);
			put(TabletEventScreen.class, Event.TabletEvent);
			put(TabletFavouritesScreen.class, Event.TabletFavorites);
			put(TabletSearchScreen.class, Event.TabletSearchResults);
			// The tablet broadcast screen (Event.TabletBroadcast) stays out of the build: see the README.
			put(TabletRegisterUser.class, Event.TabletSignup);
			put(LoginFragment.class, Event.TabletLogin);
			put(CreateShowFragment.class, Event.TabletChannelCreate);
		}
		
		put(PhoneFavouritesScreen.class, Event.PhoneFavorites);
		put(PhoneSearchScreen.class, Event.PhoneSearchResults);
		put(OldPhoneBroadcastScreen.class, Event.PhoneBroadcast);
		put(PhoneLogin.class, Event.PhoneLogin);
		put(PhoneRegisterUser.class, Event.PhoneSignup);
		put(PhoneCreateShow.class, Event.PhoneChannelCreate);
		
		put(SettingsActivity.class, Event.SettingsActivity);
		put(SettingsAbout.class, Event.SettingsAbout);
		put(SettingsAccount.class, Event.SettingsAccount);
		put(SettingsBroadcast.class, Event.SettingsBroadcast);

		put(PhoneRoomSelector.class, Event.PhoneRoomSelector);
		put(PhonePlayerScreen.class, Event.PhonePlayer);
		put(PhoneForgotPassword.class, Event.PhoneLostPassword);
		put(PhoneVerification.class, Event.PhonePasswordVerification);
		put(PhoneVideoDetails.class, Event.PhoneVideoDetails);
		put(PhoneChannelList.class, Event.PhoneChannelList);
	}};

	/**
	 * Passes the resumed screen's class together with the whole table; the Analytics side decides
	 * what to record for it.
	 */
	public static void onResume(Class<?> screenClass) {
		Analytics.onResume(screenClass, MAPPED_SCREENS);
	}
}
