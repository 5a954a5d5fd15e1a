/*
 * Receives the bytes of each preview frame, without the Android camera object.
 */
package tv.velbedex.camera;

public interface PreviewCallback {
	public void onPreviewFrame(byte[] data);
}
