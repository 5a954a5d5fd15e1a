/*
 * Wraps FlurryAgent for the analytics facade. Every event is logged under its Event constant's
 * name, with optional string parameters built into a fresh HashMap on each call. startSession and
 * endSession open and close sessions per context. A broadcast start is a timed event that
 * broadcastStopped closes by name. logApplicationStartup wraps its events in a session of its own.
 */
package tv.velbedex.analytics;

import android.content.Context;
import android.os.Build;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.analytics.Analytics.Event;

class Flurry {
	
	/**
	 * Key handed to the FlurryAgent builder in startSession.
	 */
	private static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";
	private static final String FLURRY_KEY_TEST = "YOUR_FLURRY_TEST_API_KEY";
	private static final String FLURRY_KEY_RELEASE = "YOUR_FLURRY_API_KEY";
	
	private static final Logger logger = LoggerFactory.getLogger(Flurry.class);
	private static final String PLAYBACK_ITEM_ID_KEY = "item_id";
	private static final String PLAYBACK_ITEM_TYPE_KEY = "item_type";
	private static final String PLAYBACK_ERROR_REASON_KEY = "error_reason";
	private static final String DEVICEINFO_VERSION_KEY = "version";
	private static final String DEVICEINFO_BRAND_KEY = "brand";
	private static final String DEVICEINFO_MODEL_KEY = "model";
	private static final String DEVICEINFO_MANUFACTURER_KEY = "manufaturer";
	private static final String DEVICEINFO_FIRMWARE_KEY = "firmware";
	private static final String DEVICEINFO_LANG_KEY = "lang";
	private static final String UUID_EVENT_KEY = "uuid";
	private static final String REMOTE_CONFIG_FAILURE_KEY = "RemoteConfigFailureReason";
	private static final String REMOTE_CONFIG_FAILURE_PARSING_ERROR = "parsing_error";
	private static final String REMOTE_CONFIG_FAILURE_SERVER_ERROR = "server_error";
	private static final String ACTION_FROM_KEY = "From";
	private static final String FROMQUICKACTION_KEY = "QuickActions";
	private static final String CAMERA_RESOLUTIONS = "camera_resolutions";
	private static final String IS_FRONTFACING_CAMERA = "is_frontfacing_camera";
		
	private static final String ADAPTV_PREROLL_LENGTH = "adap_preroll_length";
	private static final String ADAPTV_PREROLL_ISERROR = "adap_preroll_isError";
	private static final String ADAPTV_PREROLL_COMPLETED = "adap_completed";
	private static final String ADAPTV_CLICKTIME = "adap_clicktime";
	
	static {
		logger.debug("disabling location report");
		FlurryAgent.setReportLocation(false);
	}
	
	private Flurry(){
		// do not instantiate
	}
	
	static void startSession(Context c){
		logger.debug("start session: {}", c.getClass().getName());
		// Flurry 12 takes the key and the switches once, at initialisation (later builds are
		// ignored); it has no setLogEvents switch any more.
		new FlurryAgent.Builder().withCaptureUncaughtExceptions(false).withLogEnabled(false).build(c, FLURRY_KEY);
		FlurryAgent.onStartSession(c);
	}
	
	static void endSession(Context c){
		logger.debug("end session {}", c.getClass().getName());
		FlurryAgent.onEndSession(c);
	}

	static void timedEvent(Analytics.Event eventName, Map<String, String> params) {
		parametrizedEvent(eventName, params, true);
	}
	
	/**
	 * The timed flag lets Flurry measure the event's duration until endTimedEvent is called with
	 * the same name. timedEvent and event differ only in this flag.
	 */
	private static void parametrizedEvent(Analytics.Event eventName, Map<String, String> params, boolean timed) {
		FlurryAgent.logEvent(eventName.name(), params, timed);
	}

	static void event(Analytics.Event eventName, Map<String, String> params) {
		parametrizedEvent(eventName, params, false);
	}
	
	/**
	 * Unlike the parametrized overloads, this one writes a debug line before logging.
	 */
	static void event(Analytics.Event eventName) {
		logger.debug("event called: {}", eventName.name());
		FlurryAgent.logEvent(eventName.name());
	}
	
	/**
	 * Matches by name, so it closes the timed event opened for the same Event constant;
	 * broadcastStopped depends on this.
	 */
	static void endTimedEvent(Analytics.Event eventName) {
		logger.debug("endTimedEvent called: {}", eventName.name());
		FlurryAgent.endTimedEvent(eventName.name());
	}
	
	/**
	 * Sends the device brand, model, manufacturer, build fingerprint, SDK level and the display
	 * name of the configured locale as one AppOnStart event.
	 */
	static void logDeviceInfo(Context c) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(DEVICEINFO_BRAND_KEY, Build.BRAND);
		params.put(DEVICEINFO_MODEL_KEY, Build.MODEL);
		params.put(DEVICEINFO_MANUFACTURER_KEY, Build.MANUFACTURER);
		params.put(DEVICEINFO_FIRMWARE_KEY, Build.FINGERPRINT);
		params.put(DEVICEINFO_VERSION_KEY, String.valueOf(Build.VERSION.SDK_INT));
		params.put(DEVICEINFO_LANG_KEY, c.getResources().getConfiguration().locale.getDisplayName());
		event(Event.AppOnStart, params);		
	}
	
	/**
	 * Opens and closes its own session on c around two events, logging UUID first and then
	 * AppOnStart through logDeviceInfo.
	 */
	static void logApplicationStartup(Context c, String uuid) {
		logger.debug("Logging application startup");
		startSession(c);
		Map<String, String> params = new HashMap<String, String>();
		params.put(UUID_EVENT_KEY, uuid);
		event(Event.UUID, params);
		logDeviceInfo(c);
    	endSession(c);
	}
	
	/**
	 * Long.toString unboxes itemID, so a null itemID throws NullPointerException before anything
	 * is logged.
	 */
	static void logPlaybackStarted(Long itemID, String itemType) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(PLAYBACK_ITEM_ID_KEY, Long.toString(itemID));
		params.put(PLAYBACK_ITEM_TYPE_KEY, itemType);
		event(Event.PlayerPlaybackStarted, params);
	}
	
	static void logPlaybackStopped(Long itemID, String itemType) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(PLAYBACK_ITEM_ID_KEY, Long.toString(itemID));
		params.put(PLAYBACK_ITEM_TYPE_KEY, itemType);
		event(Event.PlayerPlaybackStopped, params);
	}

	static void logPlaybackError(Long itemID, String itemType, String reason) {
		event(Event.PlayerPlaybackError, getPlaybackErrorParams(itemID, itemType, reason));
	}
	
	static void logUMSError(Long itemID, String itemType, String reason) {
		event(Event.PlayerUMSError, getPlaybackErrorParams(itemID, itemType, reason));
	}

	/**
	 * Playback errors and UMS errors both use this, so both events carry the same three keys:
	 * item_id, item_type and error_reason.
	 */
	private static Map<String, String> getPlaybackErrorParams(Long itemID, String itemType, String reason) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(PLAYBACK_ITEM_ID_KEY, Long.toString(itemID));
		params.put(PLAYBACK_ITEM_TYPE_KEY, itemType);
		params.put(PLAYBACK_ERROR_REASON_KEY, reason);
		return params;
	}

	/**
	 * The booleans become true or false and length becomes its decimal text. For example, a
	 * completed preroll with no error and length 15 gives adap_completed=true,
	 * adap_preroll_isError=false and adap_preroll_length=15.
	 */
	static void adapPrerollVideo(boolean completed, boolean isError, int length) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(ADAPTV_PREROLL_COMPLETED, Boolean.valueOf(completed).toString());
		params.put(ADAPTV_PREROLL_ISERROR, Boolean.valueOf(isError).toString());
		params.put(ADAPTV_PREROLL_LENGTH, Integer.valueOf(length).toString());
		event(Event.PrerollVideo, params);
	}

	static void adapPrerollOnclick(int clickTime) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(ADAPTV_CLICKTIME, Integer.valueOf(clickTime).toString());
		event(Event.PrerollVideoClick, params);
	}

	/**
	 * String.format with %s renders front as true or false. The event is timed and stays open
	 * until broadcastStopped ends it by the same name.
	 */
	static void broadcastStarted(boolean front, String resolutions) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(IS_FRONTFACING_CAMERA, String.format("%s", front));
		params.put(CAMERA_RESOLUTIONS, resolutions);
		timedEvent(Event.BroadcastStarted, params);
	}
	
	static void broadcastStopped() {
		endTimedEvent(Event.BroadcastStarted);
	}

	/**
	 * Only classes present in mappedScreens are logged, under their mapped Event. A null map or an
	 * unmapped class produces only the first debug line.
	 */
	static void logScreenLoad(Class<?> clz, Map<Class<?>, Event> mappedScreens) {
		logger.debug("Logging screen load (resume)");
		if (mappedScreens != null && mappedScreens.containsKey(clz)) {
			logger.debug("mapped screen: {} -> {}", clz.getName(), mappedScreens.get(clz).name());
			event(mappedScreens.get(clz));
		}
	}

	/**
	 * Sends one event with a single reason key whose value separates a parsing failure from a
	 * server failure.
	 */
	static void logRemoteConfigFailure(boolean isParsingError) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(REMOTE_CONFIG_FAILURE_KEY, isParsingError ? REMOTE_CONFIG_FAILURE_PARSING_ERROR : REMOTE_CONFIG_FAILURE_SERVER_ERROR);
		event(Event.RemoteConfigFailure, params);
	}

	static void playerBufferingStopped() {
		event(Event.PlayerBufferingStopped);
	}

	/**
	 * Each of the four quick-action methods sends its own Event with the same From=QuickActions
	 * parameter.
	 */
	static void logQuickActionFollow() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(ACTION_FROM_KEY, FROMQUICKACTION_KEY);
		event(Event.Follow, params);
	}

	static void logQuickActionUnfollow() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(ACTION_FROM_KEY, FROMQUICKACTION_KEY);
		event(Event.Unfollow, params);
	}
	
	static void logQuickActionAttend() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(ACTION_FROM_KEY, FROMQUICKACTION_KEY);
		event(Event.Attend, params);
	}
	
	static void logQuickActionUnattend() {
		Map<String, String> params = new HashMap<String, String>();
		params.put(ACTION_FROM_KEY, FROMQUICKACTION_KEY);
		event(Event.Unattend, params);
	}
}
