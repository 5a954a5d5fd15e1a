/*
 * Fans app events out to the analytics back ends through static calls and holds no state of its
 * own. Lifecycle hooks open and close back-end sessions, with activity hooks and context hooks
 * kept as separate pairs. Event methods translate player, broadcast, preroll, search, sharing and
 * quick-action events into back-end calls, some passing only positive lengths on. Event supplies
 * the names Flurry logs, including screen names that onResume looks up in a class-to-Event map.
 */
package tv.velbedex.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import java.util.List;
import java.util.Map;

/**
 * Static entry point that forwards each app event to Flurry, Belrafen and/or GA. Each method
 * decides which of them receive the event.
 */
public class Analytics {
	
	/**
	 * Format for one camera size, so width 1280 and height 720 become 1280x720.
	 */
	private static final String CAMERA_RESOLUTIONS = "%dx%d";
	private static final String CAMERA_RESOLUTIONS_SEPARATOR = " ";
	
	/**
	 * Flurry gets the application context while GA gets the activity itself; onStopActivity ends
	 * both in the same way.
	 */
	public static void onStartActivity(Activity activity) {
		Flurry.startSession(activity.getApplicationContext());
		GA.startActivity(activity);
	}

	public static void onStopActivity(Activity activity) {
		Flurry.endSession(activity.getApplicationContext());
		GA.endActivity(activity);
	}
	
	/**
	 * onCreate calls this with the application context, so a Flurry session starts there as well
	 * as in onStartActivity.
	 */
	public static void onStartContext(Context context) {
		Flurry.startSession(context);
		GA.startContext(context);
	}
	
	/**
	 * Ends only the Flurry session; unlike onStopActivity, GA is not told.
	 */
	public static void onStopService(Context context) {
		Flurry.endSession(context);
	}
	
	/**
	 * The Belrafen session begins here. Flurry and GA are started with the application context
	 * rather than the activity.
	 */
	public static void onCreate(Activity activity) {		
		Belrafen.onCreate(activity);
		onStartContext(activity.getApplicationContext());
	}
	
	/**
	 * mappedScreens may be null or may lack clz, in which case Flurry logs nothing, but Belrafen
	 * still resumes.
	 */
	public static void onResume(Class<?> clz, Map<Class<?>, Event> mappedScreens) {
		Flurry.logScreenLoad(clz, mappedScreens);
		Belrafen.onResume();
	}
	
	public static void onPause() {
		Belrafen.onPause();
	}
	
	public static void onDestroy(Activity activity) {
		Belrafen.onDestroy(activity);
	}
	
	public static void playbackStarted(Long itemID, String itemType) {
		Flurry.logPlaybackStarted(itemID, itemType);
		GA.contentViewStart();
	}

	/**
	 * GA hears of the stop only when length is positive, while Flurry logs every stop. itemID must
	 * not be null, because Flurry unboxes it.
	 */
	public static void playbackStopped(Long itemID, String itemType, long length) {
		Flurry.logPlaybackStopped(itemID, itemType);
		if (length > 0)
			GA.playbackStopped(length);
	}
	
	public static void UMSReject(Long itemID, String itemType, String reason) {
		Flurry.logUMSError(itemID, itemType, reason);
		GA.UMSReject(reason);	
	}
	
	public static void onUMSMetaInfo(int mainCategory, String mainCategoryName, int subCategory, String subCategoryName) {
		Belrafen.onUMSMetaInfo(mainCategory, mainCategoryName, subCategory, subCategoryName);
	}
	
	public static void playbackError(Long itemID, String itemType, String reason) {
		Flurry.logPlaybackError(itemID, itemType, reason);
		GA.playbackError(reason);
	}
	
	/**
	 * Builds a space-separated size list. Sizes (640,480) and (1280,720) give 640x480 1280x720
	 * followed by one space, because a separator follows every entry and trimToSize only shrinks
	 * capacity. An empty list yields an empty string. Flurry opens a timed BroadcastStarted event
	 * that broadcastStopped later ends.
	 */
	public static void broadcastStarted(boolean front, List<Pair<Integer, Integer>> sizes) {
		StringBuilder resolutions = new StringBuilder();
		for (Pair<Integer, Integer> s : sizes) {
			resolutions.append(String.format(CAMERA_RESOLUTIONS, s.first, s.second));
			resolutions.append(CAMERA_RESOLUTIONS_SEPARATOR);
		}
		resolutions.trimToSize();
		Flurry.broadcastStarted(front, resolutions.toString());
		GA.broadcastStarted(front, resolutions.toString());
	}

	public static void shareToFacebook() {
		GA.shareToFacebook();
	}

	public static void shareToTwitter() {
		GA.shareToTwitter();
	}

	public static void loginSuccess(boolean isAutoLogin) {
		GA.loginSuccess(isAutoLogin);
	}

	public static void discoverySearch(String query) {
		GA.discoverySearch(query);
	}

	public static void discoveryClick(int position, int cntTotal) {
		GA.discoveryClick(position, cntTotal);		
	}

	/**
	 * As in playbackStopped, a zero or negative length reaches only Flurry.
	 */
	public static void playerBufferingStopped(long length) {
		if (length > 0)
			GA.bufferEnded(length);
		Flurry.playerBufferingStopped();
	}

	public static void prerollStarted(long length) {
		GA.prerollStarted(length);
	}

	public static void prerollClicked(long clickTime) {
		GA.prerollClicked(clickTime);
	}
	
	public static void prerollEnded() {
		GA.prerollEnded();
	}

	/**
	 * Flurry ends the timed BroadcastStarted event opened in broadcastStarted, and GA receives the
	 * length.
	 */
	public static void broadcastStopped(long length) {
		Flurry.broadcastStopped();
		GA.broadcastStopped(length);
	}

	public static void adapPrerollVideo(boolean completed, boolean isError, int length) {
		Flurry.adapPrerollVideo(completed, isError, length);
	}

	public static void adapPrerollOnclick(int clickTime) {
		Flurry.adapPrerollOnclick(clickTime);
	}

	public static void remoteConfigFailure(boolean isParsingError) {
		Flurry.logRemoteConfigFailure(isParsingError);		
	}
	
	public static void deviceInfo(Context context) {
		Flurry.logDeviceInfo(context);	
	}
	
	public static void applicationStartup(Context context, String uuid) {
		Flurry.logApplicationStartup(context, uuid);
	}
	
	/**
	 * Plain event calls go only to Flurry, which logs them under the enum constant's name.
	 */
	public static void event(Event eventName, Map<String, String> params) {
		Flurry.event(eventName, params);
	}
	
	public static void event(Event eventName) {
		Flurry.event(eventName);	
	}

	public static void follow() {
		GA.quickActionFollow();
		Flurry.logQuickActionFollow();
	}

	public static void unfollow() {
		GA.quickActionUnfollow();	
		Flurry.logQuickActionUnfollow();
	}

	public static void attend() {
		GA.quickActionAttend();
		Flurry.logQuickActionAttend();
	}

	public static void unattend() {
		GA.quickActionUnattend();	
		Flurry.logQuickActionUnattend();
	}

	public static void shareStreamIdZero() {
		// log stream id zero
		GA.shareStreamIdZero();
	}

	public static void useMyVerizonChannel() {
		GA.useMyVerizonChannel();
	}

	public static void useABasicChannel() {
		GA.useABasicChannel();
	}
	/*
	 * What events will be logged.
	 */
	public enum Event {
		
		// Activity lifecycle
		AppOnStart,

		TabSelected,
		
		// UUID on startup
		UUID,
		
		// Tablet specific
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
		
		// Phone specific
		PhoneDashboard,
		PhoneFavorites,
		PhoneSearchResults,
		PhoneBroadcast,
		PhoneLogin,
		PhoneSignup,
		PhoneChannelCreate,
		
		// Settings
		SettingsActivity,
		SettingsAbout,
		SettingsAccount,
		SettingsBroadcast,		
		
		// other events
		PhoneRoomSelector,
		PhonePlayer,
		PhoneLostPassword,
		PhonePasswordVerification,
		PhoneVideoDetails,
		PhoneListScreen,
		PhoneCategorySelector,
		PhoneChannelList,
		
		
		// google play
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
		
		// player events
		PlayerPlaybackStarted,
		PlayerPlaybackStopped,
		PlayerBufferingStarted,
		PlayerBufferingStopped,
		PlayerPlaybackError,
		PlayerUMSError,
		
		// player: adaptv video preroll
		PrerollVideo,
		PrerollVideoClick, 
		
		// broadcast events
		BroadcastStarted,
		
		// remote config
		RemoteConfigFailure,

		// quick actions
		Follow, Unfollow, Attend, Unattend
	}
}
