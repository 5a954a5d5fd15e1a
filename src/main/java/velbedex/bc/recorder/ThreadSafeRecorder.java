/*
 * Runs every call to a wrapped recorder on one dedicated handler thread, so that the recorder's
 * state is touched only from that thread. Most methods post a task and return at once, so the
 * calls run later but in the order they were made. getPreviewCallback alone waits for its task to
 * finish, and getNewConfig skips the thread. destruct ends the thread after the recorder's own
 * destruct, and tasks posted after that are not run.
 */
package velbedex.bc.recorder;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;

import velbedex.bc.camera.Camera;
import velbedex.bc.encode.VideoCodecConfig;
import velbedex.bc.encode.VideoCodecConfigProvider;
import velbedex.bc.encode.video.MediaCodecDesc;
import velbedex.bc.encode.video.VideoResolution;

class ThreadSafeRecorder implements VideoCodecConfigProvider, Recorder {
	private final Recorder unsafeRecorder;
	private final HandlerThread mediaRecorderThread;
	private final Handler mediaRecorderThreadHandler;

	ThreadSafeRecorder(Recorder recorder) {
		this.unsafeRecorder = recorder;

		mediaRecorderThread = createHandlerThread();
		// The thread must be started before getLooper, because getLooper waits for the thread's
		// looper to exist.
		mediaRecorderThread.start();
		mediaRecorderThreadHandler = new Handler(mediaRecorderThread.getLooper());
	}

	private HandlerThread createHandlerThread() {
		// The wrapper's identity hash in the name tells the threads of different wrappers apart,
		// for example ThreadSafeRecorder-12345678.
		String name = String.format("%s-%d", ThreadSafeRecorder.class.getSimpleName(), hashCode());
		return new HandlerThread(name);
	}

	@Override
	public void start() {
		// start runs after any earlier setCodec, setPreviewFrameParams and
		// setCallbackBufferReceiver tasks, because all of them share one queue.
		mediaRecorderThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				unsafeRecorder.start();
			}
		});
	}

	@Override
	public void stop() {
		mediaRecorderThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				unsafeRecorder.stop();
			}
		});
	}

	@Override
	public void muteAudio(final boolean isMute) {
		mediaRecorderThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				unsafeRecorder.muteAudio(isMute);
			}
		});
	}

	@Override
	public void destruct() {
		mediaRecorderThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				unsafeRecorder.destruct();
				// quit runs in the same task after destruct, so every task posted earlier has
				// already run when the thread ends.
				mediaRecorderThread.quit();
			}
		});
	}

	@Override
	public NativePreviewCallback getPreviewCallback() {
		// The one-element array lets the posted task hand its result back, and the
		// ConditionVariable makes this method wait until the result is set.
		final NativePreviewCallback[] callback = new NativePreviewCallback[1];

		final ConditionVariable conditionVariable = new ConditionVariable();

		mediaRecorderThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				callback[0] = unsafeRecorder.getPreviewCallback();
				conditionVariable.open();
			}
		});

		// This blocks the caller until the task runs. Called on the recorder thread itself, it
		// would never return, since the task could not run.
		conditionVariable.block();
		return callback[0];
	}

	@Override
	public void setCallbackBufferReceiver(final Camera camera) {
		mediaRecorderThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				unsafeRecorder.setCallbackBufferReceiver(camera);
			}
		});
	}

	@Override
	public void setPreviewFrameParams(final VideoResolution previewResolution, final VideoResolution encodedResolution, final int frameRate) {
		mediaRecorderThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				unsafeRecorder.setPreviewFrameParams(previewResolution, encodedResolution, frameRate);
			}
		});
	}

	@Override
	public void setCodec(final MediaCodecDesc mediaCodecDesc) {
		mediaRecorderThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				unsafeRecorder.setCodec(mediaCodecDesc);
			}
		});
	}

	@Override
	public VideoCodecConfig getNewConfig() {
		// unsafeRecorder takes care of synchronization
		return unsafeRecorder.getNewConfig();
	}

	@Override
	public void signalConfigCompleted() {
		mediaRecorderThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				unsafeRecorder.signalConfigCompleted();
			}
		});
	}
}
