/*
 * Base of the recorders. It owns a handle to a native recorder, passes it settings, and routes
 * camera frames, audio and encoded AAC or H.264 frames to it. Only one instance may exist at a
 * time: the constructor throws if the previous one was not destructed, and destruct frees the
 * slot. postFrame holds frames back until start, then calls the subclass hook onPreviewStarted
 * once and onFramePosted for each frame. The audio methods act on whatever audioRecorder is
 * current.
 */
package velbedex.bc.recorder;

import android.media.AudioFormat;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import velbedex.bc.NetworkType;
import velbedex.bc.camera.Camera;
import velbedex.bc.encode.FrameDispatcher;
import velbedex.bc.encode.Interleaver;
import velbedex.bc.encode.TimeStampedFrame;
import velbedex.bc.encode.VideoCodecConfig;
import velbedex.bc.encode.VideoCodecConfigProvider;
import velbedex.bc.encode.audio.AACRecorderNativeCallback;
import velbedex.bc.encode.audio.AudioRecorder;
import velbedex.bc.encode.video.MediaCodecDesc;
import velbedex.bc.encode.video.VideoResolution;

abstract class NativeMediaRecorder implements MediaRecorder.OnErrorListener, FrameDispatcher, VideoCodecConfigProvider, NativePreviewCallback, Recorder {

	private static final Logger logger = LoggerFactory.getLogger(NativeMediaRecorder.class);

	/**
	 * The single live recorder. It is set in the constructor, cleared only by destruct, and
	 * returned by getInstance.
	 */
	private static NativeMediaRecorder instance;

	/**
	 * Key-frame interval and frame rate used in every config from getNewConfig; only the bitrate
	 * comes from native code.
	 */
	private static final int DEFAULT_I_FRAME_INTERVAL = 1;
	private static final int DEFAULT_FRAMERATE = 25;

	/**
	 * The latest frame that arrives while not started is kept in unpostedFrames and flushed
	 * ahead of the first frame posted after start.
	 */
	boolean firstVideoFrame = true;
	private List<TimeStampedFrame> unpostedFrames = new ArrayList<TimeStampedFrame>();

	Camera camera;
	Interleaver interleaver;
	AudioRecorder audioRecorder;

	/**
	 * Subclass start sets this after its setup and stop clears it. postFrame forwards frames only
	 * while it is true.
	 */
	boolean started;

	/**
	 * Passed to native code with the frame parameters. It is true for the hardware and OpenGL
	 * variants and false for software encoding.
	 */
	private final boolean useNewMediaApi;

	MediaCodecDesc codec;
	/**
	 * Handle to the native recorder. destruct sets it to 0, and getNewConfig checks for that
	 * value.
	 */
	long nativeObject;
	VideoResolution previewSize;
	VideoResolution encodedSize;
	/**
	 * Kept so that an audio recorder created later by start gets the same mute state.
	 */
	boolean mMuted;

	NativeMediaRecorder(NetworkType networkType, boolean useNewMediaApi) {
		this.useNewMediaApi = useNewMediaApi;

		if (instance != null) {
			throw new IllegalStateException("*MediaRecorder was not released!");
		}
		instance = this;
		// The native object must exist before setNetworkType, which passes its handle.
		nativeObject = createNativeMediaRecorder();
		// The enum ordinal is what gets sent, so native code depends on the declaration order of
		// NetworkType.
		setNetworkType(networkType.ordinal());
	}

	protected static NativeMediaRecorder getInstance() {
		return instance;
	}

	@Override
	public void setCodec(MediaCodecDesc codec) {
		this.codec = codec;
	}

	@Override
	public void setPreviewFrameParams(VideoResolution previewSize, VideoResolution encodedSize, int frameSize) {
		this.previewSize = previewSize;
		this.encodedSize = encodedSize;
		// The sizes are also kept for subclasses; the hardware variant hands them to its
		// VideoThread.
		setPreviewFrameParams(nativeObject, previewSize.width, previewSize.height, encodedSize.width, encodedSize.height, frameSize,
				useNewMediaApi);
	}

	@Override
	public synchronized void destruct() {
		releaseAudioRecorder();

		long oldNativeObject = nativeObject;
		// Zeroing the field before the native release makes later getNewConfig calls return null
		// instead of querying a freed handle.
		nativeObject = 0;
		releaseNativeMediaRecorder(oldNativeObject);
		instance = null;
	}

	private void setNetworkType(int networkType) {
		setNetworkType(nativeObject, networkType);
	}

	@Override
	public void start() {
		startNative(nativeObject);
		// Reset so that the first frame after each start, including a second start after stop,
		// triggers onPreviewStarted again.
		firstVideoFrame = true;
	}

	@Override
	public NativePreviewCallback getPreviewCallback() {
		return this;
	}

	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
	}

	@Override
	public void postFrame(TimeStampedFrame frame) {
		// A frame with no data is logged and dropped, and it does not change the held-back frame.
		if (frame.frame == null) {
			logger.error("previewCallback: frame is null");
		} else {
			if (started) {
				// Starting audio recording in native MediaRecorder when video
				// path is ready to receive frames.
				if (firstVideoFrame) {
					firstVideoFrame = false;
					onPreviewStarted();
				}
				// Example: frame B arrives before start and frame C after it. C triggers
				// onPreviewStarted, then B is posted, then C.
				if (!unpostedFrames.isEmpty()) {
					for (TimeStampedFrame unpostedFrame : unpostedFrames) {
						onFramePosted(unpostedFrame);
					}
					unpostedFrames.clear();
				}
				onFramePosted(frame);
			} else {
				// Kept until the next frame that arrives while started; replaces any older one.
				unpostedFrames.clear();
				unpostedFrames.add(frame);
			}
		}
	}

	abstract void onPreviewStarted();

	abstract void onFramePosted(TimeStampedFrame frame);

	/**
	 * Creates a native-callback AAC recorder only if none exists and returns its sample rate. It
	 * returns 0 when a recorder is already present.
	 */
	public int initAudioRecorder() {
		int sampleRate = 0;
		if (audioRecorder == null) {
			audioRecorder = new AACRecorderNativeCallback();
			audioRecorder.initRecorder();
			sampleRate = audioRecorder.getSampleRate();
		}

		return sampleRate;
	}

	/**
	 * Needs a current audio recorder from initAudioRecorder or start; after releaseAudioRecorder
	 * the field is null.
	 */
	public int readAudio(byte[] buffer, int lengthInBytes) {
		return audioRecorder.readAudio(buffer, lengthInBytes);
	}

	public void startAudio() {
		audioRecorder.startRecording();
	}

	public void stopAudio() {
		audioRecorder.stopRecording();
	}

	public boolean isAudioAlive() {
		return (audioRecorder != null) && audioRecorder.isAudioAlive();
	}

	public void releaseAudioRecorder() {
		if (audioRecorder != null) {
			audioRecorder.release();
			audioRecorder = null;
		}
	}

	/**
	 * Maps the input channel mask to a count: stereo gives 2, mono gives 1, and any other mask
	 * gives -1.
	 */
	public int getAudioChannelCount() {
		int result = -1;
		switch (audioRecorder.getChannelConfiguration()) {
			case AudioFormat.CHANNEL_IN_STEREO:
				result = 2;
				break;
			case AudioFormat.CHANNEL_IN_MONO:
				result = 1;
				break;
		}

		return result;
	}

	public int getAudioFormat() {
		return audioRecorder.getAudioFormatBits();
	}

	@Override
	public void muteAudio(boolean mute) {
		// The flag reaches native code, the current audio recorder if there is one, and through
		// mMuted any recorder created later.
		mMuted = mute;
		muteAudioNative(nativeObject, mute);
		if (null != audioRecorder) {
			audioRecorder.setMute(mute);
		}
	}

	@Override
	public void setCallbackBufferReceiver(Camera camera) {
		this.camera = camera;
	}

	@Override
	public void postAacFrame(TimeStampedFrame input) {
		// Timestamps go to native code in milliseconds, and the length is that of the whole frame
		// array.
		postAACFrame(nativeObject, input.frame, input.frame.length, input.getTimestamp(TimeUnit.MILLISECONDS));
	}

	@Override
	public void postH264Frame(TimeStampedFrame input) {
		postH264Frame(nativeObject, input.frame, input.frame.length, input.getTimestamp(TimeUnit.MILLISECONDS));
	}

	@Override
	public synchronized VideoCodecConfig getNewConfig() {
		// Synchronized with destruct, so the handle cannot be released while the bitrate is being
		// read.
		if (nativeObject == 0) {
			return null;
		} else {
			final int bitrate = getBitrate(nativeObject);
			return new VideoCodecConfig(bitrate, DEFAULT_FRAMERATE, DEFAULT_I_FRAME_INTERVAL);
		}
	}

	@Override
	public void signalConfigCompleted() {
	}

	private native int getBitrate(long nativeObject);

	private native void muteAudioNative(long nativeObject, boolean isMute);

	private native long createNativeMediaRecorder();

	private native void releaseNativeMediaRecorder(long nativeObject);

	private native void setNetworkType(long nativeObject, int networkType);

	private native void setPreviewFrameParams(long nativeObject, int previewWidth, int previewHeight, int encodedWidth, int encodedHeight,
			int frameSize, boolean useNewMediaApi);

	native void previewCallback(long nativeObject, byte[] data);

	private native void postAACFrame(long nativeObject, byte[] input, int length, long timeStamp);

	private native void postH264Frame(long nativeObject, byte[] input, int length, long timeStamp);

	native void startNative(long nativeObject);

	native void stopNative(long nativeObject);
}
