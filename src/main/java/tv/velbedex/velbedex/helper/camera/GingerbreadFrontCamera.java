package tv.velbedex.velbedex.helper.camera;

import android.hardware.Camera;
import android.os.Build;

/**
 * The front-facing camera of the Gingerbread camera API: the first camera whose CameraInfo faces
 * front. Probed once; devices before Gingerbread are left to the vendor classes.
 */
public class GingerbreadFrontCamera extends AbstractFrontCamera {

	private int cameraId = -1;

	@Override
	public boolean isLoadable() {
		if (!initialized) {
			initialized = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				Camera.CameraInfo info = new Camera.CameraInfo();
				for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
					Camera.getCameraInfo(i, info);
					if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						cameraId = i;
					}
				}
			}
			loadable = cameraId >= 0;
		}
		return loadable;
	}

	@Override
	public Camera getFrontCamera() {
		return isLoadable() ? Camera.open(cameraId) : null;
	}
}
