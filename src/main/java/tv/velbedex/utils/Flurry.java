/*
 * Wraps the FlurryAgent analytics library in static helpers. start and end open and close a Flurry
 * session for a Context. event sends an Event constant by its enum name, with optional string
 * parameters. The log methods build those parameter maps for startup, device info, playback and
 * screen loads. Location reporting is switched off once in the static initializer, before any of
 * these run. logScreenLoad turns an activity or fragment class into its screen Event through
 * MAPPED_SCREENS, so a class logs nothing unless it has an entry there.
 */
package tv.velbedex.utils;

import android.content.Context;
import android.os.Build;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.impl.util.ULog;
import tv.velbedex.list.PhoneChannelList;
import tv.velbedex.loginmodule.VelbedexSession;
import tv.velbedex.loginmodule.activities.CreateShowFragment;
import tv.velbedex.loginmodule.activities.PhoneCreateShow;
import tv.velbedex.loginmodule.activities.PhoneForgotPassword;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.loginmodule.activities.PhoneRegisterUser;
import tv.velbedex.loginmodule.activities.PhoneRoomSelector;
import tv.velbedex.loginmodule.activities.PhoneVerification;
import tv.velbedex.loginmodule.activities.TabletRegisterUser;
import tv.velbedex.qt.QuickToolbarActivity;
import tv.velbedex.velbedex.PhoneDashboard;
import tv.velbedex.velbedex.PhoneFavouritesScreen;
import tv.velbedex.velbedex.PhonePlayerScreen;
import tv.velbedex.velbedex.PhoneSearchScreen;
import tv.velbedex.velbedex.PhoneVideoDetails;
import tv.velbedex.velbedex.TabletBrowseScreen;
import tv.velbedex.velbedex.DI;
import tv.velbedex.velbedex.TabletEventScreen;
import tv.velbedex.velbedex.TabletFavouritesScreen;
import tv.velbedex.velbedex.TabletSearchScreen;
import tv.velbedex.velbedex.fragments.LoginFragment;

public class Flurry {

	private static final String TAG = "Flurry";
	private static final String FLURRY_KEY_RELEASE = "YOUR_FLURRY_API_KEY";
    private static final String FLURRY_KEY = FLURRY_KEY_RELEASE;

	private static final String DEVICEINFO_BRAND_KEY = "brand";
	private static final String DEVICEINFO_MODEL_KEY = "model";
	private static final String DEVICEINFO_MANUFACTURER_KEY = "manufaturer";
	private static final String DEVICEINFO_FIRMWARE_KEY = "firmware";
	private static final String DEVICEINFO_VERSION_KEY = "version";
	private static final String DEVICEINFO_LANG_KEY = "lang";

	private static final String UUID_EVENT_KEY = "uuid";

	private static final String PLAYBACK_ITEM_ID_KEY = "item_id";
	private static final String PLAYBACK_ITEM_TYPE_KEY = "item_type";
	private static final String PLAYBACK_ERROR_REASON_KEY = "error_reason";

	/**
	 * Lookup from screen class to the Event reported when that screen loads, filled once when the
	 * class initializes. Keys match by exact Class, so a subclass of a listed screen is not found.
	 */
	@SuppressWarnings("serial")
	public static final Map<Class<?>, Event> MAPPED_SCREENS = new HashMap<Class<?>, Event>() {{
		// Tablet screens are added only when the SDK level is above GINGERBREAD_MR1 (API 10). On
		// API 10 or lower the map holds only the phone entries, and logScreenLoad reports nothing
		// for tablet classes.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// TabletDashboard (Event.TabletDashboard) is gone from this version of the app.
			put(TabletBrowseScreen.class, Event.TabletBrowse);
			put(TabletEventScreen.class, Event.TabletEvent);
			put(TabletFavouritesScreen.class, Event.TabletFavorites);
			put(TabletSearchScreen.class, Event.TabletSearchResults);
			// TabletBroadcastScreen (Event.TabletBroadcast) is not in the build: see the README.
			put(TabletRegisterUser.class, Event.TabletSignup);
			put(LoginFragment.class, Event.TabletLogin);
			put(CreateShowFragment.class, Event.TabletChannelCreate);
		}

		put(PhoneDashboard.class, Event.PhoneDashboard);
		put(PhoneFavouritesScreen.class, Event.PhoneFavorites);
		put(PhoneSearchScreen.class, Event.PhoneSearchResults);
		// PhoneBroadcastScreen (Event.PhoneBroadcast) is not in the build: see the README.
		put(PhoneLogin.class, Event.PhoneLogin);
		put(PhoneRegisterUser.class, Event.PhoneSignup);
		put(PhoneCreateShow.class, Event.PhoneChannelCreate);
		// PhoneSettings (Event.PhoneSettings) is gone from this version of the app.
		put(PhoneRoomSelector.class, Event.PhoneRoomSelector);
		put(PhonePlayerScreen.class, Event.PhonePlayer);
		put(PhoneForgotPassword.class, Event.PhoneLostPassword);
		put(PhoneVerification.class, Event.PhonePasswordVerification);
		put(PhoneVideoDetails.class, Event.PhoneVideoDetails);
		put(QuickToolbarActivity.class, Event.PhoneQuickAction);
		put(PhoneChannelList.class, Event.PhoneChannelList);
	}};

	
	/**
	 * Every constant is sent by name(), so renaming one changes the event name seen in the
	 * analytics data.
	 */
	public enum Event {
		AppOnStart,

		// tablet
		TabSelected,
		EventGuideShow,
		EventGuideHide,
		
		// send a uuid event to report to uid metrics
		UUID,
			
		// HC
		// If you add a screen here, please add it to MAPPED_SCREENS too!
		TabletDashboard,
		TabletBrowse,
		TabletEvent,
		TabletFavorites,
		TabletSearchResults,
		TabletBroadcast,
		TabletLogin,
		TabletSignup,
		TabletChannelCreate,
		TabletSettings,
		
		// Ics, Gb
		// If you add a screen here, please add it to MAPPED_SCREENS too!
		PhoneDashboard,
		PhoneFavorites,
		PhoneSearchResults,
		PhoneBroadcast,
		PhoneLogin,
		PhoneSignup,
		PhoneChannelCreate,
		PhoneSettings,
		PhoneRoomSelector,
		PhonePlayer,
		PhoneLostPassword,
		PhonePasswordVerification,
		PhoneVideoDetails,
		PhoneListScreen,
		PhoneCategorySelector,
		PhoneQuickAction,
		PhoneChannelList,
		
		// market
		MarketScreenLoad,
		MarketGoPremiumButtonTap,
		MarketProductSelect,
		MarketResponseArrive,
		MarketRefresh,
		MarketPurchaseSuccess,
		MarketPurchasePaymentDeclined,
		MarketPurchasePaymentRefunded,
		MarketPurchasePaymentCancelled,
		MarketPurchaseRequestDeveloperErrored,
		MarketPurchaseRequestErrored,
		MarketPurchaseRequestItemUnavailable,
		MarketPurchaseRequestBillingUnavailable,
		MarketPurchaseRequestServiceUnavailable,
		MarketBillingNotSupported,
		MarketBillingNotSupportedButAlreadyPM,
		MarketGatewayPurchaseComplete,
		MarketGatewayPurchaseError,
		MarketBillingUnfinishedWithoutNotification,
		MarketExceptionOccoured,
		MarketCannotConnectToMarket,
		
		// player
		PlayerPlaybackStarted,
		PlayerPlaybackStopped,
		PlayerBufferingStarted,
		PlayerBufferingStopped,
		PlayerPlaybackError,
		
		// ads
		MobclixAdLoad300x50,
		MobclixAdLoad300x250,
		MobclixAdLoadOther,
		MobclixAdFailedLoad,
	}

	static {
		// disable location reporting
		ULog.d(TAG, "disabling location report");
		// Runs on first use of the class, so it takes effect before start opens any session.
		FlurryAgent.setReportLocation(false);
	}

	private Flurry() {
		
	}
	
	/**
	 * Builds the agent with FLURRY_KEY on every call and then opens a session for c. Each call
	 * should be paired with end on the same Context.
	 */
	public static void start(Context c) {
		ULog.d(TAG, "start session: %s", c.getClass().getName());
		new FlurryAgent.Builder().build(c, FLURRY_KEY);
		FlurryAgent.onStartSession(c);
	}
	
	public static void end(Context c) {
		ULog.d(TAG, "end session %s", c.getClass().getName());
		FlurryAgent.onEndSession(c);
	}
	
	/**
	 * Unlike the single-argument overload, this writes nothing to ULog, and params go to logEvent
	 * as given.
	 */
	public static void event(Event event, Map<String, String> params) {
		FlurryAgent.logEvent(event.name(), params);
	}
	
	public static void event(Event event) {
		ULog.d(TAG, "event called: %s", event.name());
		FlurryAgent.logEvent(event.name());
	}

	/**
	 * Sends device details as parameters of the AppOnStart event. The lang value is the locale's
	 * display name in the default locale's language, for example English (United States). The
	 * version value is SDK_INT as text, so 19 becomes "19".
	 */
	public static void logDeviceInfo(Context c) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(DEVICEINFO_BRAND_KEY, Build.BRAND);
		params.put(DEVICEINFO_MODEL_KEY, Build.MODEL);
		params.put(DEVICEINFO_MANUFACTURER_KEY, Build.MANUFACTURER);
		params.put(DEVICEINFO_FIRMWARE_KEY, Build.FINGERPRINT);
		params.put(DEVICEINFO_VERSION_KEY, String.valueOf(Build.VERSION.SDK_INT));
		params.put(DEVICEINFO_LANG_KEY, c.getResources().getConfiguration().locale.getDisplayName());
		Flurry.event(Event.AppOnStart, params);
	}
	
	/**
	 * Runs start, the UUID event, the device-info event and end in that order, so both events fall
	 * inside one session opened and closed here. The session id is read from DI.getComponent().
	 */
	public static void logApplicationStartup(Context c, VelbedexSession session) {
		ULog.d(TAG, "Logging application startup");
		start(c);
		
		// send session id event, report to uid metrics
		Map<String, String> params = new HashMap<String, String>();
		params.put(UUID_EVENT_KEY, DI.getComponent().getSessionId().toString());
		Flurry.event(Event.UUID, params);

		logDeviceInfo(c);
		end(c);
	}
	
	/**
	 * itemId is unboxed by Long.toString, so a null id or a null itemType throws
	 * NullPointerException before any event is sent.
	 */
	public static void logPlaybackStarted(Long itemId, Channel.ChannelType itemType) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(PLAYBACK_ITEM_ID_KEY, Long.toString(itemId));
		params.put(PLAYBACK_ITEM_TYPE_KEY, itemType.name());
		Flurry.event(Event.PlayerPlaybackStarted, params);
	}
	
	public static void logPlaybackStopped(Long itemId, Channel.ChannelType itemType) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(PLAYBACK_ITEM_ID_KEY, Long.toString(itemId));
		params.put(PLAYBACK_ITEM_TYPE_KEY, itemType.name());
		Flurry.event(Event.PlayerPlaybackStopped, params);
	}
	
	/**
	 * Uses the same keys as logPlaybackStarted, plus error_reason holding the given text.
	 */
	public static void logPlaybackError(Long itemId, Channel.ChannelType itemType, String errorReason) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(PLAYBACK_ITEM_ID_KEY, Long.toString(itemId));
		params.put(PLAYBACK_ITEM_TYPE_KEY, itemType.name());
		params.put(PLAYBACK_ERROR_REASON_KEY, errorReason);
		Flurry.event(Event.PlayerPlaybackError, params);
	}
	
	/**
	 * Looks up clazz in MAPPED_SCREENS and logs the matching Event. An unmapped class is ignored
	 * without sending any event.
	 */
	public static void logScreenLoad(Class<?> clazz) {
		ULog.d(TAG, "Logging screen load (resume)");
		if (Flurry.MAPPED_SCREENS.containsKey(clazz)) {
			ULog.d(TAG, "mapped screen: %s -> %s", clazz.getName(), Flurry.MAPPED_SCREENS.get(clazz).name());
			Flurry.event(Flurry.MAPPED_SCREENS.get(clazz));
		}
	}
}
