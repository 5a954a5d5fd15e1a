/*
 * Recorder variant in which audio and video meet in a shared Interleaver. start builds the
 * interleaver, an AAC recorder that writes into it with the current mute state, and a VideoThread
 * fed with the camera, sizes, codec and a bitrate config. Audio and the video thread begin only
 * when the first frame arrives after start, and each frame then goes to the video thread.
 */
package velbedex.bc.recorder;

import velbedex.bc.NetworkType;
import velbedex.bc.encode.Interleaver;
import velbedex.bc.encode.TimeStampedFrame;
import velbedex.bc.encode.audio.AacRecorder;
import velbedex.bc.encode.video.VideoThread;

class HardwareEncodeMediaRecorder extends NativeMediaRecorder {

	private VideoThread videoThread;

	HardwareEncodeMediaRecorder(NetworkType networkType) {
		super(networkType, true);
	}

	@Override
	public void start() {
		super.start();
		
		interleaver = new Interleaver(this);
		audioRecorder = new AacRecorder(interleaver);
		audioRecorder.initRecorder();
		audioRecorder.setMute(mMuted);
		// setCallbackBufferReceiver, setPreviewFrameParams and setCodec must have run first, or
		// null camera, sizes or codec are passed here.
		videoThread = new VideoThread(camera, previewSize, encodedSize, false, getNewConfig(), interleaver, codec, this);

		started = true;
	}

	@Override
	void onPreviewStarted() {
		audioRecorder.startRecording();
		videoThread.start();
	}

	@Override
	void onFramePosted(TimeStampedFrame frame) {
		videoThread.postFrame(frame);
	}

	@Override
	public void stop() {
		started = false;

		releaseAudioRecorder();

		if (videoThread != null) {
			videoThread.shutdown();
			videoThread = null;
		}

		stopNative(nativeObject);
	}
}
