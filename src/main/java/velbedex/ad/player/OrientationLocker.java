/*
 * Pins an activity to the screen orientation it currently shows, and later restores whatever
 * orientation it requested before. lock reads the display rotation, works out whether the device's
 * natural orientation is portrait or landscape, shifts the rotation by a quarter turn for
 * landscape-natural devices, and maps the result to a fixed portrait, landscape or reversed
 * request. Construct it before calling lock, since the orientation to restore is captured in the
 * constructor.
 */
package velbedex.ad.player;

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
        // Captured once, so unlock restores the request in force when this object was made, not
        // the one in force at lock.
        originalRequestedOrientation = activity.getRequestedOrientation();
    }

    public void lock() {
        WindowManager wm = activity.getWindowManager();
        Display display = wm.getDefaultDisplay();
        final int rotation = display.getRotation();

        final int naturalOrientation = getNaturalOrientation(rotation);
        final int absoluteRotation = getAbsoluteRotation(naturalOrientation, rotation);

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
            default:
                break;
        }
    }

    private int getNaturalOrientation(int rotation) {
        final Configuration rawConfig = activity.getResources().getConfiguration();
        // At 0 or 180 degrees the current orientation is the natural one; at 90 or 270 it is the
        // opposite.
        boolean standard =
                rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
        if (standard) {
            return rawConfig.orientation;
        } else {
            return rawConfig.orientation == Configuration.ORIENTATION_PORTRAIT
                    ? Configuration.ORIENTATION_LANDSCAPE
                    : Configuration.ORIENTATION_PORTRAIT;
        }
    }

    private int getAbsoluteRotation(int naturalOrientation, int rotation) {
        // Anything other than portrait, an undefined orientation included, takes the shifted path.
        if (naturalOrientation == Configuration.ORIENTATION_PORTRAIT) {
            return rotation;
        } else {
            // The Surface rotation constants run from 0 to 3, so adding a quarter turn maps a
            // landscape-natural device onto the portrait-based table in lock. Example: such a
            // device upright at ROTATION_0 gives ROTATION_90 and is locked to landscape.
            return (rotation + 1) % 4;
        }
    }

    public void unlock() {
        activity.setRequestedOrientation(originalRequestedOrientation);
    }

}
