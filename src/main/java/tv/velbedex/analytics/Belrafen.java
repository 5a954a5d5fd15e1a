/*
 * Turns category metadata into labelled Belrafen view events sent through logView. The session
 * calls assume that onCreate has already begun a session with the API key.
 */
package tv.velbedex.analytics;

import android.app.Activity;

import com.belrafen.measurement.service.BelrafenClient;

import java.util.ArrayList;

/**
 * Static-only wrapper around BelrafenClient. Sessions follow activity create, resume, pause and
 * destroy.
 */
class Belrafen {
	
	/*
	 * constants
	 */
	private static final String API_KEY = "YOUR_BELRAFEN_API_KEY";
	private static final String SUBCATEGORY_PREFIX = "Android";
	private static final String EVENT_VIEW = "view";
	
	/*
	 * Belrafen category IDs of the focus verticals
	 */
	private static final int CID_MUSIC = 105;
	private static final int CID_GAMING = 137;
	private static final int CID_SPORTS = 80;
	private static final int CID_ANIMALS = 95;
	private static final int CID_ENTERTAINMENT = 71;
	private static final int CID_NEWS = 175;

	private Belrafen() {
		// do not instantiate
	}
	
	public static void onCreate(Activity activity) {
		BelrafenClient.beginSessionWithApiKey(activity, API_KEY);
		BelrafenClient.setUploadEventCount(3);
	}

	public static void onResume() {
		BelrafenClient.resumeSession();
	}

	public static void onPause() {
		BelrafenClient.pauseSession();
	}

	public static void onDestroy(Activity activity) {
		BelrafenClient.endSession(activity);
	}

	public static void logView(String[] label) {
		BelrafenClient.logEvent(EVENT_VIEW, label);
	}
	
	/**
	 * Logs only when both IDs differ from -1, and returns whether it logged. For example,
	 * mainCategory 105 named Music with subcategory Rock gives the labels Music,
	 * Android.Music.Rock and FocusVertical, the last because 105 is one of the six listed IDs. A
	 * mainCategory of 12 would get only the first two labels.
	 */
	public static boolean onUMSMetaInfo(int mainCategory, String mainCategoryName, int subCategory, String subCategoryName) {
		boolean metaInfoRegistered = false;
		if (subCategory != -1 && mainCategory != -1) {
			ArrayList<String> label = new ArrayList<String>();
			label.add(mainCategoryName);
			label.add(String.format("%s.%s.%s", SUBCATEGORY_PREFIX, mainCategoryName, subCategoryName));
			boolean focusVertical = mainCategory == CID_ANIMALS ||
					mainCategory == CID_SPORTS ||
					mainCategory == CID_ENTERTAINMENT ||
					mainCategory == CID_GAMING ||
					mainCategory == CID_MUSIC ||
					mainCategory == CID_NEWS;
			if (focusVertical) {
				label.add("FocusVertical");
			}
			logView(label.toArray(new String[label.size()]));
			metaInfoRegistered = true;
		}
		return metaInfoRegistered;
	}
}
