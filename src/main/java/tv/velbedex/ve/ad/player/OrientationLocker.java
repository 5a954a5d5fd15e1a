/*
 * Pins an activity to the orientation the screen shows now and later restores the orientation it
 * had requested before. The constructor captures the requested orientation, and unlock() puts it
 * back. lock() reads the display rotation, infers the device's natural orientation, converts the
 * rotation so it is measured from portrait, and maps that to one of the four fixed orientations.
 */
package tv.velbedex.ve.ad.player;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

class OrientationLocker {
	private final Activity activity;
	private final int originalRequestedOrientation;

	OrientationLocker(Activity activity) {
		this.activity = activity;
		originalRequestedOrientation = activity.getRequestedOrientation();
	}

	public void lock() {
		final int rotation = getRotation();
		final int naturalOrientation = getNaturalOrientation(rotation);
		final int absoluteRotation = getAbsoluteRotation(naturalOrientation, rotation);

		// The rotation constants run from 0 to 3, and getAbsoluteRotation keeps results in that
		// range.
		switch (absoluteRotation) {
			case Surface.ROTATION_0:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;

			case Surface.ROTATION_90:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;

			case Surface.ROTATION_180:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				break;

			case Surface.ROTATION_270:
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				break;
		}
	}

	private int getRotation() {
		WindowManager windowManager = activity.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		return display.getRotation();
	}

	/**
	 * At 0 or 180 degrees the current configuration is the natural orientation. At 90 or 270 it is
	 * the opposite. For example, a device showing portrait at ROTATION_90 is natural landscape.
	 */
	private int getNaturalOrientation(final int rotation) {
		boolean standard = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180));

		Configuration configuration = activity.getResources().getConfiguration();
		int naturalOrientation;

		if (standard) {
			naturalOrientation = configuration.orientation;
		} else {
			naturalOrientation = (configuration.orientation != Configuration.ORIENTATION_PORTRAIT)
					? Configuration.ORIENTATION_PORTRAIT
					: Configuration.ORIENTATION_LANDSCAPE;
		}

		return naturalOrientation;
	}

	/**
	 * A landscape-natural device is shifted one quarter turn. ROTATION_0 becomes 1, so landscape,
	 * and ROTATION_270 becomes (3+1)%4=0, so portrait.
	 */
	private int getAbsoluteRotation(final int naturalOrientation, final int rotation) {
		return (naturalOrientation == Configuration.ORIENTATION_PORTRAIT) ? rotation
				: (rotation + 1) % 4;
	}

	public void unlock() {
		activity.setRequestedOrientation(originalRequestedOrientation);
	}

}
