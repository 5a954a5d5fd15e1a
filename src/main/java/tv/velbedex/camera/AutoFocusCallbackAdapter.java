/*
 * Bridges Android's autofocus callback to this package's own callback. It drops the camera
 * argument and ignores the result when no callback was given.
 */
package tv.velbedex.camera;

public class AutoFocusCallbackAdapter implements android.hardware.Camera.AutoFocusCallback {

	AutoFocusCallbackAdapter(AutoFocusCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onAutoFocus(boolean success, android.hardware.Camera camera) {
		if (callback != null) {
			callback.onAutoFocus(success);
		}
	}

	
	private final AutoFocusCallback callback;
}
