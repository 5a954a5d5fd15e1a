/*
 * Recorder variant that passes raw preview frames to native code for encoding and builds no
 * interleaver or Java audio pipeline in start.
 */
package velbedex.bc.recorder;

import velbedex.bc.NetworkType;
import velbedex.bc.encode.TimeStampedFrame;

class SoftwareEncodeMediaRecorder extends NativeMediaRecorder {

	SoftwareEncodeMediaRecorder(NetworkType networkType) {
		super(networkType, false);
	}

	@Override
	void onPreviewStarted() {
	}

	@Override
	public void start() {
		super.start();

		started = true;
	}

	@Override
	public void onFramePosted(TimeStampedFrame frame) {
		// The array then goes back to the camera through addCallbackBuffer, so
		// setCallbackBufferReceiver must have run before frames arrive.
		previewCallback(nativeObject, frame.frame);
		camera.addCallbackBuffer(frame.frame);
	}

	@Override
	public void stop() {
		started = false;

		stopNative(nativeObject);
		releaseAudioRecorder();
	}
}
