/*
 * Builds one recorder variant for a fixed network type and wraps it in ThreadSafeRecorder. Custom
 * video wins: when it is set, the OpenGL variant is chosen whatever hardwareAcceleration says.
 * Otherwise that flag picks hardware or software encoding. The previous recorder must be
 * destructed first, or the constructor throws.
 */
package velbedex.bc.recorder;

import velbedex.bc.NetworkType;

public class RecorderFactory {
	private final NetworkType networkType;

	public RecorderFactory(NetworkType networkType) {
		this.networkType = networkType;
	}

	public Recorder create(boolean isCustomVideoEnabled, boolean hardwareAcceleration) {
		final NativeMediaRecorder mediaRecorder;
		if (isCustomVideoEnabled) {
			mediaRecorder = new OpenGlMediaRecorder(networkType);
		} else if (hardwareAcceleration) {
			mediaRecorder = new HardwareEncodeMediaRecorder(networkType);
		} else {
			mediaRecorder = new SoftwareEncodeMediaRecorder(networkType);
		}

		return new ThreadSafeRecorder(mediaRecorder);
	}
}
