package tv.velbedex.bcencoder.mediarecording;

/**
 * Hands a buffer back to the camera's callback queue.
 */
public interface CameraCallbackBufferAdder {
	/**
	 * The caller hands the buffer back to the camera's callback queue.
	 */
	void addCallbackBuffer(byte[] buffer);
}
