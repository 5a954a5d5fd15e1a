/*
 * Forwards each Android preview frame's bytes to this package's callback. It drops the camera
 * argument and does nothing when no callback was given.
 */
package tv.velbedex.camera;

public class PreviewCallbackAdapter implements android.hardware.Camera.PreviewCallback {

	PreviewCallbackAdapter(PreviewCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
		if (callback != null) {
			callback.onPreviewFrame(data);
		}
	}
	
	private final PreviewCallback callback;
}
