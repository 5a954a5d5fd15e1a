/*
 * Static helpers that read or set the torch mode of an android.hardware.Camera; a null camera
 * yields false or no change.
 */
package tv.velbedex.android.client;

import android.hardware.Camera;

import java.util.List;

public class FlashLightHelper {

	private FlashLightHelper() {

	}

	public static boolean isFlashAvailable(Camera camera) {
		boolean ret = false;
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			List<String> vals = params.getSupportedFlashModes();
			// Flash counts as available only when torch mode is listed, and a null list means
			// none.
			if (vals != null && vals.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
				ret = true;
			}
		}
		return ret;
	}
	
	public static void setFlashMode(Camera camera, boolean flashOn) {
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			params.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			// Parameters are read, changed and written back as a whole set.
			camera.setParameters(params);
		}
	}

	public static boolean isFlashOn(Camera camera) {
		boolean ret = false;
		if (camera != null) {
			Camera.Parameters params = camera.getParameters();
			String param = params.getFlashMode();
			// Any mode other than off, such as auto or torch, counts as on.
			if (param != null && !param.equals(Camera.Parameters.FLASH_MODE_OFF)) {
				ret = true;
			}
		}
		return ret;
	}

}
