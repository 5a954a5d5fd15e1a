/*
 * Connects the Java recording pipeline to a native recorder, held as a long handle, and allows one
 * live instance at a time. EncoderType picks one of three frame paths. Software passes raw preview
 * buffers to native code and hands them back to the camera. HwNewApi feeds a VideoThread and, with
 * an AAC recorder, an Interleaver that sends frames back through postH264Frame and postAacFrame.
 * OpenGL posts frames straight to the Interleaver. Call setCallbackBufferReceiver, setCodec and
 * setPreviewFrameParams before start. After that, use the callback from getPreviewCallback, then
 * stop, and finally destruct.
 */
package tv.velbedex.android.client;

import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Build;

import java.util.EnumSet;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.concurrent.Uninterruptibles;

import tv.velbedex.bcencoder.mediarecording.CameraCallbackBufferAdder;
import tv.velbedex.bcencoder.mediarecording.FrameDispatcher;
import tv.velbedex.bcencoder.mediarecording.Interleaver;
import tv.velbedex.bcencoder.mediarecording.TimeStampedFrame;
import tv.velbedex.bcencoder.mediarecording.VideoCodecConfig;
import tv.velbedex.bcencoder.mediarecording.VideoCodecConfigProvider;
import tv.velbedex.bcencoder.mediarecording.audio.AacRecorder;
import tv.velbedex.bcencoder.mediarecording.audio.AudioRecorder;
import tv.velbedex.bcencoder.mediarecording.audio.NellyMoserRecorder;
import tv.velbedex.bcencoder.mediarecording.video.CombinedAppFrameConverter;
import tv.velbedex.bcencoder.mediarecording.video.MediaCodecDesc;
import tv.velbedex.bcencoder.mediarecording.video.VideoResolution;
import tv.velbedex.bcencoder.mediarecording.video.VideoThread;
import tv.velbedex.library.player.impl.util.NativeLibs;
import tv.velbedex.velbedex.DI;

public class NativeMediaRecorder implements MediaRecorder.OnErrorListener, FrameDispatcher, VideoCodecConfigProvider {

	private static final int FIXED_VIDEO_BITRATE = 1048576;

	private static final boolean FIXED_VIDEO_BITRATE_MODE = false;

	/**
	 * Logger
	 */
	private static final Logger logger = LoggerFactory.getLogger(NativeMediaRecorder.class);

	/**
	 * Returns null before construction and after destruct, because the constructor sets this
	 * static field and destruct clears it.
	 */
	protected static NativeMediaRecorder getInstance() {
		return instance;
	}

	/**
	 * Singleton instance
	 */
	private static NativeMediaRecorder instance = null;

	/**
	 * Kept so that each audio recorder start creates picks up the current mute state, since start
	 * replaces the recorder every time.
	 */
	private boolean mMuted;

	private AudioRecorder audioRecorder;

    private static final int DEFAULT_FRAMERATE = 25;
    private static final int DEFAULT_I_FRAME_INTERVAL = 1;

	public interface NativePreviewCallback {

		void postFrame(TimeStampedFrame frame);
	}

	private VideoResolution previewSize;
	private VideoResolution encodedSize;

	private MediaCodecDesc codec;

    /**
     * The encoder types for which setPreviewFrameParams asks native code for variable bitrate;
     * Software gets false.
     */
    private final EnumSet<IRecorderController.EncoderType> newMediaApiEncoders = EnumSet.of(IRecorderController.EncoderType.HwNewApi, IRecorderController.EncoderType.OpenGL);
    private CameraCallbackBufferAdder cbReceiver;
    private VideoThread videoThread;
    private Interleaver interleaver;

    /**
     * Keeps OpenGL frames from reaching the Interleaver once stop begins. stop sets the flag under
     * this lock before stopNative, and postFrame checks it under the same lock.
     */
    private final Object openGLRecorderStopHackLock = new Object();
    private boolean openGLRecorderStopHack;

	public NativeMediaRecorder()
	{
		if(instance != null){
			throw new IllegalStateException("*MediaRecorder was not released!");			
		}
		instance = this;
		nativeObject=createNativeMediaRecorder();
        setNetworkType(DI.getComponent().networkChecker().getNetworkType().getValue());
	}

	private native long createNativeMediaRecorder();

	/**
	 * Handle of the native MediaRecorder
	 */
	@SuppressWarnings("unused")
	private long nativeObject;

	private native void previewCallback(long nativeObject, byte[] data);

	@SuppressWarnings("unused")
	private native void stopNative(long nativeObject);

	private native void postH264Frame(long nativeObject, byte[] frame, int size, long time);

	private native void postAACFrame(long nativeObject, byte[] frame, int size, long time);

	/**
	 * Each start sets this to true. The first frame through the HwNewApi or OpenGL callback starts
	 * audio, and the video thread for HwNewApi, then clears it, so audio starts with the first
	 * video frame.
	 */
	boolean firstVideoFrame = true;

    /**
     * startNative runs before any Java-side recorder is built. Software creates nothing here,
     * because its frames go straight to native code through the preview callback.
     */
    public void start(IRecorderController.EncoderType encoderType)
    {
        startNative(nativeObject);

        switch (encoderType){
            case Software:
                break;
            case HwNewApi:
                VideoCodecConfig cfg = getNewConfig();
                interleaver = new Interleaver(this);
                // The thread is built here but not started; the first HwNewApi preview frame
                // starts it.
                videoThread = new VideoThread(cbReceiver, previewSize, encodedSize, false, "video_encoder_thread", cfg, interleaver, codec, this, new CombinedAppFrameConverter());
                audioRecorder = new AacRecorder(interleaver);
                audioRecorder.initRecorder();
                audioRecorder.setMute(mMuted);
                firstVideoFrame = true;
                break;
            case OpenGL:
                interleaver = new Interleaver(this);
                audioRecorder = new AacRecorder(interleaver);
                audioRecorder.initRecorder();
                audioRecorder.setMute(mMuted);
                firstVideoFrame = true;
                // Clears the flag a previous OpenGL stop left set, so frames can reach the
                // Interleaver again.
                synchronized (openGLRecorderStopHackLock){
                    openGLRecorderStopHack = false;
                }
                break;
            default:
                throw new IllegalStateException("Not supported! Use Software, HwNewApi or OpenGL encoder");
        }
    }

	private native void startNative(long nativeObject);

	/**
	 * Each branch tears down in its own order. HwNewApi releases audio and waits for the encoder
	 * thread to end before stopNative. Software stops native code first. OpenGL sets the stop flag
	 * under the lock before stopNative, so a frame already being posted finishes first.
	 */
	public void stop(IRecorderController.EncoderType encoderType)
	{
		switch (encoderType){
		case HwNewApi:
			releaseAudioRecorder();
			if (videoThread != null) {
                videoThread.shutdown();
				// The join ignores interruption, so stop blocks until the encoder thread has
				// ended.
				Uninterruptibles.joinUninterruptibly(videoThread);
				videoThread = null;
			}
			stopNative(nativeObject);
			break;

		case Software:
			stopNative(nativeObject);
			releaseAudioRecorder();
			break;

        case OpenGL:
            releaseAudioRecorder();
            synchronized (openGLRecorderStopHackLock){
                openGLRecorderStopHack = true;
            }
            stopNative(nativeObject);
            break;

		default:
			throw new IllegalStateException(String.format("Unexpected encoder type: %s", encoderType));
		}
	}

	public void setCodec(MediaCodecDesc codec) {
        this.codec = codec;
	}

	/**
	 * Saves the sizes for the VideoThread built later in start, then passes them to native code;
	 * useVBR is true only for HwNewApi and OpenGL.
	 */
	public void setPreviewFrameParams(VideoResolution previewSize, VideoResolution encodedSize, int fps, IRecorderController.EncoderType encoderType){
        this.previewSize = previewSize;
        this.encodedSize = encodedSize;
		setPreviewFrameParams(nativeObject, previewSize.width, previewSize.height, encodedSize.width, encodedSize.height, fps, newMediaApiEncoders.contains(encoderType));
	}

	private native void setPreviewFrameParams(long nativeObject, int previewFrameWidth, int previewFrameHeight, int encodedVideoFrameWidth, int encodedVideoFrameHeight, int fps, boolean useVBR);

	/**
	 * Synchronized with getNewConfig, so that method never uses a freed handle. The field is
	 * zeroed before the native release, and then the singleton slot is cleared so a new recorder
	 * can be constructed.
	 */
	synchronized public void destruct()
	{
		releaseAudioRecorder();

		long tmp = nativeObject;
		nativeObject = 0;
		releaseNativeMediaRecorder(tmp);
		instance = null;
	}
	
	private native void releaseNativeMediaRecorder(long nativeObject);

	public void setNetworkType(int networkType)
	{
		setNetworkType(nativeObject, networkType);
	}

	private native void setNetworkType(long nativeObject, int networkType);

	/**
	 * Builds a new callback on each call; the type must match the one passed to start. Every
	 * variant drops frames whose buffer is null.
	 */
	public NativePreviewCallback getPreviewCallback(IRecorderController.EncoderType encoderType) {
        NativePreviewCallback callback;
        switch (encoderType){
        case HwNewApi:
        	callback = new NativePreviewCallback() {
        		@Override
        		public void postFrame(TimeStampedFrame frame) {
        			if (frame.frame == null) {
        				logger.error("previewCallback: frame is null");
        				return;
        			}

        			// audioRecorder and videoThread are created by start(HwNewApi), so that call
        			// must come before any frames arrive.
        			if(firstVideoFrame) {
        				audioRecorder.startRecording();
        				videoThread.start();
        				firstVideoFrame = false;
        			}

        			videoThread.postFrame(frame);
        		}
    		};
    		break;

        case Software:
        	callback = new NativePreviewCallback() {
        		@Override
        		public void postFrame(TimeStampedFrame frame) {
        			if (frame.frame == null) {
        				logger.error("previewCallback: frame is null");
        				return;
        			}

        			previewCallback(nativeObject, frame.frame);
        			// Once native code has read the buffer, it goes back to the camera's callback
        			// buffer pool for reuse.
        			cbReceiver.addCallbackBuffer(frame.frame);
        		}
    		};
    		break;

        case OpenGL:
            callback = new NativePreviewCallback() {
                @Override
                public void postFrame(TimeStampedFrame frame) {
                    if (frame.frame == null) {
                        logger.error("previewCallback: frame is null");
                        return;
                    }

                    // Because the flag check and the post share one lock, stop either waits for
                    // this frame or the frame is dropped.
                    synchronized (openGLRecorderStopHackLock){
                        if (openGLRecorderStopHack){
                            return;
                        }

                        if (firstVideoFrame){
                            audioRecorder.startRecording();
                            firstVideoFrame = false;
                        }
                        interleaver.postFrame(frame);
                    }
                }
            };
            break;

        default:
            throw new IllegalStateException("Not supported! Use Software, HwNewApi or OpenGL encoder");
        }

        return callback;
	}

	/**
	 * Creates a NellyMoser recorder at the hardware sample rate only when no recorder exists, and
	 * returns its actual rate. Returns 0 when a recorder is already present, such as the AAC one
	 * start builds.
	 */
	public int initAudioRecorder() {
        int audioSampleRate = 0;
		if(audioRecorder == null){
			audioRecorder = new NellyMoserRecorder(HWDep.getSampleRate());
			audioRecorder.initRecorder();
            audioSampleRate = audioRecorder.getSampleRate();
		}
        return audioSampleRate;
	}

	public int readAudio(short[] samples, int size) {
		return audioRecorder.readAudio(samples, size);
	}

	public void startAudio() {
		audioRecorder.startRecording();
	}

	public void stopAudio() {
		audioRecorder.stopRecording();
	}

	public boolean isAudioAlive() {
		return audioRecorder != null && audioRecorder.isAudioAlive();
	}

	public void releaseAudioRecorder() {
		if(audioRecorder != null) {
			audioRecorder.release();
			audioRecorder = null;
		}
	}

	/**
	 * Turns the recorder's Android channel mask into a count: stereo gives 2, mono gives 1, and
	 * any other mask gives -1.
	 */
	public int getAudioChannelCount() {
		int channelCount = -1;

		switch (audioRecorder.getChannelConfiguration()){
		case AudioFormat.CHANNEL_IN_STEREO:
			channelCount = 2;
			break;
		case AudioFormat.CHANNEL_IN_MONO:
			channelCount = 1;
			break;
		}
		return channelCount;
	}

	public int getAudioFormat() {
		return audioRecorder.getAudioFormatBits();
	}

	/**
	 * Divides the sample width in bits by 8; for example, 16-bit samples give 2 bytes.
	 */
	public int bytesPerAudioSample() {
		return getAudioFormat() / 8;
	}

	/**
	 * Saves the flag so recorders that start creates later inherit it, and applies it now to
	 * native code and to any current recorder.
	 */
	public void muteAudio(boolean mute) {
		mMuted = mute;
		muteAudioNative(nativeObject, mute);
		if(audioRecorder != null) {
			audioRecorder.setMute(mute);
		}
	}

	private native void muteAudioNative(long nativeObject, boolean mute);

	public boolean isMuted() {
		return mMuted;
	}

	public boolean canStartAutofocus() {
		return true;
	}


	@Override
	public void onError(MediaRecorder mr, int what, int extra) {
	}

	/**
	 * Called through the Interleaver. The timestamp is converted to milliseconds, and the full
	 * frame array length is passed as the size.
	 */
	@Override
	public void postAacFrame(TimeStampedFrame frame) {
        postAACFrame(nativeObject, frame.frame, frame.frame.length, frame.getTimestamp(TimeUnit.MILLISECONDS));
        }

	@Override
	public void postH264Frame(TimeStampedFrame frame) {
        postH264Frame(nativeObject, frame.frame, frame.frame.length, frame.getTimestamp(TimeUnit.MILLISECONDS));
	}

	/**
	 * Creates a video config object from the native bitrate, the default frame rate
	 * and the default I-frame interval.
	 * @return The new config object, or null once the recorder is destructed
	 */
    @Override
	public synchronized VideoCodecConfig getNewConfig() {
		return nativeObject == 0 ? null : new VideoCodecConfig(getBitrate(nativeObject), DEFAULT_FRAMERATE, DEFAULT_I_FRAME_INTERVAL);
	}

	private native int getBitrate(long nativeObject);
	
	@Override
	public void signalConfigCompleted() {
		// intentionally no-op
	}
	
	public void setCallbackBufferReceiver(CameraCallbackBufferAdder cb) {
		this.cbReceiver = cb;
	}

	private static final int API_LEVEL_23 = 23;

	static {
		// Runs at class initialisation, so the native libraries are loaded before any native
		// method can be called; API 23 and above loads its own set.
		if (Build.VERSION.SDK_INT >= API_LEVEL_23){
			NativeLibs.loadApi23libs();
		}
		else{
			NativeLibs.load();
		}
	}
}
