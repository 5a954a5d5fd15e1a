/*
 * Recorder variant that posts frames directly to an Interleaver, which also receives AAC audio
 * from the recorder built in start. Audio capture begins with the first frame after start. stop
 * releases audio before it stops the native recorder.
 */
package velbedex.bc.recorder;

import velbedex.bc.NetworkType;
import velbedex.bc.encode.Interleaver;
import velbedex.bc.encode.TimeStampedFrame;
import velbedex.bc.encode.audio.AacRecorder;

class OpenGlMediaRecorder extends NativeMediaRecorder {

	OpenGlMediaRecorder(NetworkType networkType) {
		super(networkType, true);
	}

	@Override
	public void start() {
		super.start();

		interleaver = new Interleaver(this);
		audioRecorder = new AacRecorder(interleaver);
		audioRecorder.initRecorder();
		audioRecorder.setMute(mMuted);

		started = true;
	}

	@Override
	void onPreviewStarted() {
		audioRecorder.startRecording();
	}

	@Override
	public void onFramePosted(TimeStampedFrame frame) {
		interleaver.postFrame(frame);
	}

	@Override
	public void stop() {
		started = false;

		releaseAudioRecorder();
		stopNative(nativeObject);
	}
}
