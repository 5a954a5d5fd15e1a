package tv.velbedex.velbedex.helper.camera;

import android.hardware.Camera;
import android.os.Build;

/**
 * The Motorola Atrix's front camera before Gingerbread: the default camera switched to the front
 * sensor through the "camera-sensor" parameter.
 */
public class AtrixFrontCamera extends AbstractFrontCamera {

	private static final String CAMERA_SENSOR_KEY = "camera-sensor";
	private static final int CAMERA_SENSOR_FRONT = 1;

	@Override
	public boolean isLoadable() {
		if (!initialized) {
			initialized = true;
			loadable = Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
					&& "motorola".equalsIgnoreCase(Build.MANUFACTURER)
					&& Build.MODEL != null && Build.MODEL.toUpperCase().contains("MB860");
		}
		return loadable;
	}

	@Override
	public Camera getFrontCamera() {
		Camera result = null;
		if (isLoadable()) {
			result = Camera.open();
			Camera.Parameters params = result.getParameters();
			params.set(CAMERA_SENSOR_KEY, CAMERA_SENSOR_FRONT);
			result.setParameters(params);
		}
		return result;
	}
}
