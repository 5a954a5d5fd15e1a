/*
 * Stand-in for the outside Belrafen measurement SDK (an analytics service with no published
 * artifact). It has only the members the app calls; sessions and events go nowhere.
 */
package com.belrafen.measurement.service;

import android.content.Context;

public final class BelrafenClient {

	private BelrafenClient() {
	}

	public static void beginSessionWithApiKey(Context context, String apiKey) {
	}

	public static void setUploadEventCount(int count) {
	}

	public static void resumeSession() {
	}

	public static void pauseSession() {
	}

	public static void endSession(Context context) {
	}

	public static void logEvent(String name, String[] labels) {
	}
}
