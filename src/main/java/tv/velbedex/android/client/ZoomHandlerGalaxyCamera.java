/*
 * Drives zoom through CameraParametersEx: each start or stop call changes the zoom and then calls
 * apply to push the change to the camera. With null parameters every method returns false.
 */
package tv.velbedex.android.client;

import com.camera.extension.CameraParametersEx;

public class ZoomHandlerGalaxyCamera implements ZoomHandler {

	private CameraParametersEx cameraParametersEx;

	public ZoomHandlerGalaxyCamera(CameraParametersEx cameraParametersEx) {
		this.cameraParametersEx = cameraParametersEx;
	}

	@Override
	public boolean stopZoom() {
		if (cameraParametersEx == null) return false;
		cameraParametersEx.stopZoom();
		cameraParametersEx.apply();
		return true;
	}

	@Override
	public boolean startZoomIn() {
		if (cameraParametersEx == null) return false;
		// A zoom starts only from the "idle" state; while one is running the call changes nothing
		// but still returns true.
		if ("idle".equals(cameraParametersEx.getZoomState())) {
			cameraParametersEx.startZoomIn();
			cameraParametersEx.apply();
		}
		return true;
	}

	@Override
	public boolean startZoomOut() {
		if (cameraParametersEx == null) return false;
		if ("idle".equals(cameraParametersEx.getZoomState())) {
			cameraParametersEx.startZoomOut();
			cameraParametersEx.apply();
		}
		return true;
	}

}
