/*
 * Records camera video and audio with Android's MediaRecorder, sending the encoded output through
 * a LocalSocket to a server that runs in native code on its own thread. Surface callbacks store
 * the holder, and surfaceChanged starts a background thread that opens the camera, starts the
 * preview and reports either ready or a prepare error. start and continueRecord unlock the camera,
 * pass the config frames and audio type to native code, start the server, connect the client
 * socket and build a recorder that writes to the socket's descriptor. stop undoes this in reverse
 * order, and destruct adds preview shutdown, camera release and native release. Methods that
 * change shared state synchronize on the instance, as does the preview thread.
 */
package tv.velbedex.android.client;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import tv.velbedex.library.player.impl.util.ULog;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.VelbedexApp;
import tv.velbedex.velbedex.helper.NetworkChecker;
import tv.velbedex.velbedex.helper.VelbedexCamera;

public class HQMediaRecorder extends AbstractMediaRecorder implements SurfaceHolder.Callback {
    /**
     * Timeouts in milliseconds for stopServer: it waits 5000 ms for the server thread, then
     * interrupts it and waits up to 2000 ms more, so it can block for about 7 s in total.
     */
    private static final int SERVER_STOP_FIRST_TIMEOUT = 5000;
    private static final int SERVER_STOP_SECOND_TIMEOUT = 2000;

    /**
     * Public resolution codes. This class reads the quality only through its configuration and
     * turns it into a size through MediaRecorderUtils.
     */
    public static final int VIDEO_320x240 = 1;
    public static final int VIDEO_640x480 = 2;
    public static final int VIDEO_720x480 = 3;
    public static final int VIDEO_800x480 = 4;
    public static final int VIDEO_1080x720 = 5;
    public static final int VIDEO_1280x720 = 6;

    public static final int AUDION_NOT_SET = 0;
    public static final int AUDIO_AMR_NB = 1;
    public static final int AUDIO_AMR_WB = 2;
    public static final int AUDIO_AAC = 3;

    private static final String TAG = "us_hqmediarecorder";

    /**
     * Static, so it is shared by all instances; each startPreview call overwrites it with the
     * application context.
     */
    static VelbedexApp mAppContext;

    /**
     * Set by surfaceCreated and surfaceChanged and cleared by surfaceDestroyed; start reads its
     * surface, so recording needs a live surface.
     */
    SurfaceHolder mHolder;
    /**
     * Volatile so that isRecording can read it without taking the instance lock.
     */
    private volatile boolean recording = false;
    private volatile boolean previewStarted = false;
    private MediaRecorder recorder;
    /**
     * Connected to the native server; its file descriptor is the recorder's output file, so it
     * must exist before the recorder is built.
     */
    private LocalSocket client;
    private Camera camera;
    /**
     * True while this process holds the camera lock: set on open and by lockCamera, cleared while
     * the recorder owns the camera.
     */
    private boolean cameraLocked;

    private MediaRecorderUtils.ConfigurationListener configurationListener;

    private HQCameraPreview preview;

    private ServerThread serverThread;

    private volatile boolean mMuted;

    private boolean flashLightAvailable;

    static {
        // Runs once when the class loads, before any native method here can be called.
        System.loadLibrary("Native");
    }

    /**
     * Constructor for HQMediaRecorder.
     *
     * @param context
     *            - Context that started the recording.
     * @param listener
     *            - Optional listener.
     * @param config
     *            - Recording configuration.
     */
    public HQMediaRecorder(final Context context, final AbstractMediaRecorder.Listener listener, final MediaRecorderUtils.RecorderConfiguration config) {
        super(context, listener, config, config.getTestInfo().camera);

        ULog.d("us_jni_objects", "J_HQMediaRecorder::construct() START, object: " + this);
        // The native recorder is created first, because the other native setters used later depend
        // on it.
        createNativeMediaRecorder(mSdkVersion, mDataDir);

        this.setNetworkType(NetworkChecker.getNetworkType(context).getId());
        ULog.d("us_jni_objects", "J_HQMediaRecorder::construct() END");
    }

    protected native void createNativeMediaRecorder(int sdkVer, String sdcard);

    protected static native void releaseNativeMediaRecorder();

    public native void setAvcConfigFrame(byte[] avcConfigFrame);

    public native void setAscConfigFrame(byte[] ascConfigFrame);

    public native void setContinueRecord(boolean continueRecord);

    private native void setAudioType(int audioType);

    private native void muteAudioNative(boolean mute);

    @Override
    public synchronized void stop() {
        ULog.d(TAG, "[M]  stop()");
        // Acts only after a successful start; without a recorder, the socket and server are left
        // untouched.
        if (recording) {
            if (recorder != null) {
                if (recording) {
                    // disableParsing runs before the recorder stops, while the socket is still
                    // open.
                    disableParsing();
                    // system sounds are muted while the recorder stops
                    AudioManager man = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
                    man.setStreamMute(AudioManager.STREAM_SYSTEM, true);
                    // recorder.stop may throw a RuntimeException; it is caught so that release,
                    // unmuting and relocking still run.
                    try {
                        recorder.stop();
                    } catch (RuntimeException e) {
                        Log.e(TAG, "", e);
                    }
                    recorder.release();
                    recorder = null;
                    man.setStreamMute(AudioManager.STREAM_SYSTEM, false);

                    // Gives the camera back to this process so that preview, flash and autofocus
                    // can be used again; the listener is told about flash availability.
                    lockCamera();
                }

                // The client socket is closed before stopServer joins the server thread.
                stopSocket();
                stopServer();
            }
            recording = false;
        }
    }

    @Override
    public synchronized void destruct() {
        ULog.d("us_jni_objects", "J_HQMediaRecorder::construct() START, object: " + this);
        try {
            // A second destruct is only logged; teardown still runs.
            if (destructed) {
                try {
                    throw new IllegalStateException("Already destructed!");
                } catch (IllegalStateException e) {
                    Log.e(TAG, "", e);
                }
            }
            // Order matters: the recording stops before the preview, and the camera is released
            // before the native recorder.
            stop();
            stopPreview();
            releaseCamera();
            releaseNativeMediaRecorder();
        } finally {
            // Runs in finally so the base class teardown happens even if a step above throws.
            super.destruct();
        }
        ULog.d("us_jni_objects", "J_HQMediaRecorder::construct() END");
    }

    /*
     * uses audio and video codecs from info
     */
    private synchronized boolean initMediaRecorder(Surface surface, boolean continueRecording) {
        // Returns true only when both codec infos exist, both selected encoders differ from -1,
        // and createMediaRecorder returns a recorder; for example, audio encoder -1 logs an error
        // and returns false without touching the socket.
        boolean result = false;
        int quality = this.getConfiguration().getQuality();

        int width = MediaRecorderUtils.getVideoWidth(quality);
        int height = MediaRecorderUtils.getVideoHeight(quality);

        ULog.d(TAG, "[M]  initMediaRecorder, video size: " + width + "x" + height);
        ULog.d(TAG, "     config: " + getConfiguration());

        final MediaRecorderUtils.RecorderVideoInfo videoInfo = MediaRecorderUtils.getVideoInfo(getContext(), getCameraType(), quality);
        final MediaRecorderUtils.RecorderAudioInfo audioInfo = MediaRecorderUtils.getAudioInfo(getContext());

        ULog.i(TAG, "videoInfo: " + videoInfo);
        ULog.i(TAG, "audioInfo: " + audioInfo);

        if (audioInfo == null || videoInfo == null) {
            Log.e(TAG, "Recorder info is null!");
        } else if (audioInfo.selectedAudioEncoder != -1 && videoInfo.selectedVideoEncoder != -1) {
            ULog.d(TAG, "## INIT MEDIA RECORDER");
            ULog.d(TAG, " # AUDIO ENCODER: " + audioInfo.getSelectedAudioEncoderString());
            ULog.d(TAG, " # VIDEO ENCODER: " + videoInfo.getSelectedVideoEncoderString());
            // The config frames are raw bytes, so these strings are meant only for logging.
            ULog.d(TAG, " #AVC FRAME: " + new String(videoInfo.avcConfigFrame));
            if (audioInfo.ascConfigFrame != null) {
                ULog.d(TAG, " #ASC FRAME: " + new String(audioInfo.ascConfigFrame));
            }

            // Both frames reach native code before the server starts; the ASC frame may be null.
            setAvcConfigFrame(videoInfo.avcConfigFrame);
            setAscConfigFrame(audioInfo.ascConfigFrame);

            // initSocket starts the server and opens the client socket, whose descriptor is needed
            // below as the output file.
            initSocket(audioInfo, continueRecording);

            final MediaRecorderUtils.MediaRecorderInputParameters parameters = new MediaRecorderUtils.MediaRecorderInputParameters();
            parameters.outputFormat = MediaRecorder.OutputFormat.MPEG_4;
            parameters.audioEncoder = audioInfo.selectedAudioEncoder;
            parameters.videoEncoder = videoInfo.selectedVideoEncoder;
            parameters.outputFile = client.getFileDescriptor();
            parameters.videoWidth = width;
            parameters.videoHeight = height;
            parameters.surface = surface;
            parameters.camera = camera;
            parameters.bitrate = this.getConfiguration().getBitrate();

            recorder = MediaRecorderUtils.createMediaRecorder(parameters);
            ULog.d(TAG, "recorder: " + recorder);
            // If creation failed, the socket and server are torn down so a later start can call
            // startServer again without its IllegalStateException.
            if (recorder != null) {
                recorder.setOnErrorListener(this);
            } else {
                stopSocket();
                stopServer();
            }

            if (recorder != null) {
                result = true;
            }
        } else {
            Log.e(TAG, "Can not init mediarecorder, selected audio encoder: " + audioInfo.selectedAudioEncoder + ", video: " + videoInfo.selectedVideoEncoder);
        }
        return result;
    }

    /**
     * Stops and releases the client socket
     */
    private synchronized void stopSocket() {
        // Input and output are shut down only on a connected socket. The field is cleared only
        // after a successful close, so after an IOException the old socket stays referenced.
        ULog.i(TAG, "[M]  stopSocket, client: " + client);
        if (client != null) {
            try {
                if (client.isConnected()) {
                    client.shutdownInput();
                    client.shutdownOutput();
                }
                client.close();
                client = null;
                ULog.d(TAG, "LocalSocket closed");
            } catch (IOException e) {
                Log.e(TAG, "Closing LocalSocket", e);
            }
        }
    }

    private synchronized void startServer() {
        ULog.d(TAG, "Starting server");
        // Each startServer must be matched by a stopServer, which clears the field; a second start
        // without it throws.
        if (serverThread != null) {
            throw new IllegalStateException("Server is still running!");
        }
        serverThread = new ServerThread();
        serverThread.start();
        ULog.d(TAG, "Server started");
    }

    private synchronized void stopServer() {
        ULog.d(TAG, "Stopping server");
        try {
            // Expects a server started by startServer. The elapsed time covers both joins and is
            // logged.
            long time = System.currentTimeMillis();
            serverThread.join(SERVER_STOP_FIRST_TIMEOUT);
            if (serverThread.isAlive()) {
                Log.e(TAG, "Server is still alive. Interrupting.");
                serverThread.interrupt();
                serverThread.join(SERVER_STOP_SECOND_TIMEOUT);
                if (serverThread.isAlive()) {
                    Log.e(TAG, "Server is still not dead...");
                }
            }
            time = System.currentTimeMillis() - time;
            Log.i(TAG, String.format("Stopped server in %d ms", time));
        } catch (InterruptedException e) {
            ULog.d(TAG, "", e);
            serverThread.interrupt();
        } finally {
            serverThread = null;
        }
    }

    private synchronized void initSocket(MediaRecorderUtils.RecorderAudioInfo audioInfo, boolean continueRecord) {
        ULog.d(TAG, "[M]  initSocket()");
        // The audio type and continue flag are set in native code before the server thread starts.
        setAudioType(audioInfo.selectedAudioEncoder);
        setContinueRecord(continueRecord);

        startServer();

        client = new LocalSocket();
        // Up to four connection attempts. A success breaks out before the 500 ms sleep, while each
        // failure sleeps, so at most about 2 s is spent waiting. If all four fail, the method
        // still returns and the recorder is built on an unconnected socket.
        for (int i = 0; i < 4; i++) {
            ULog.d(TAG, "Try to connect to 'velbedex_android_broadcaster': " + (i + 1));
            try {
                // The server thread was only just started and may not be listening yet, which is
                // why the connection is retried.
                client.connect(new LocalSocketAddress("velbedex_android_broadcaster"));
                if (client.isConnected()) {
                    ULog.d(TAG, "Connection successful");
                    break;
                }
            } catch (Exception e1) {
                Log.e(TAG, "", e1);
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void start() {
        // A fresh recording passes false to setContinueRecord; continueRecord passes true.
        start(false);
    }

    @Override
    public synchronized void continueRecord() {
        ULog.d(TAG, "[M]  continueRecord()");
        start(true);
    }

    private final synchronized void start(boolean continueRecord) {
        ULog.d(TAG, "[M]  start() continueRecord:" + continueRecord);
        // The camera must be unlocked for MediaRecorder to use it; if no recorder is created, it
        // is locked again below.
        unlockCamera();

        // The boolean result is ignored; success is judged by whether the recorder field is set.
        initMediaRecorder(mHolder.getSurface(), continueRecord);

        if (recorder != null) {
            // The system stream is muted only while recorder.start runs and is unmuted right
            // after.
            AudioManager man = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            man.setStreamMute(AudioManager.STREAM_SYSTEM, true);
            recorder.start();
            man.setStreamMute(AudioManager.STREAM_SYSTEM, false);
            recording = true;
        } else {
            lockCamera();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    @Override
    public Camera getCamera() {
        return camera;
    }

    @Override
    protected void initCamera(Object cameraPreview, Object surface) {

    }

    /**
     * Starts preview.
     */
    @Override
    public synchronized boolean startPreview(SurfaceHolder holder) {
        // startPreview needs a camera type, which is used to open the camera.
        if (getCameraType() == null) {
            throw new RuntimeException("Velbedex: called startPreview on HQMediaRecorder without setting CameraType!");
        }
        ULog.i(TAG, "[M]  startPreview");
        mAppContext = (VelbedexApp) getContext().getApplicationContext();

        final int quality = this.getConfiguration().getQuality();

        int width = MediaRecorderUtils.getVideoWidth(quality);
        int height = MediaRecorderUtils.getVideoHeight(quality);
        ULog.d(TAG, "\tpreview size: " + width + "x" + height);

        // An already open camera is reused; a newly opened one counts as locked by this process.
        if (camera == null) {
            camera = VelbedexCamera.openCamera(getCameraType());
            cameraLocked = true;
        }

        ULog.d(TAG, "\tcamera opened");

        // In every failure path the listener hears false before the method returns.
        if (camera == null) {
            ULog.w(TAG, "Camera null, activity finished?");
            previewStarted = false;
            listener.onPreviewStateChanged(previewStarted);
            return false;
        }

        // Cached here so that supportsFlash can answer without touching the camera.
        flashLightAvailable = FlashLightHelper.isFlashAvailable(camera);

        MediaRecorderUtils.setClosestPreviewSize(camera, quality);

        Camera.Parameters parameters = camera.getParameters();
        // The frame rate is set after the preview size and applied in a single setParameters call.
        parameters.setPreviewFrameRate(30);
        camera.setParameters(parameters);
        ULog.d(TAG, "\tsetParameters");

        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            ULog.d(TAG, "\tpreview started: YES");
        } catch (IOException e) {
            Log.e(TAG, "    preview started: NO, details:", e);
            previewStarted = false;
            listener.onPreviewStateChanged(previewStarted);
            return false;
        }

        previewStarted = true;
        listener.onPreviewStateChanged(previewStarted);

        return previewStarted;
    }

    /**
     * False when there is no camera, so lockCamera and unlockCamera both see "not locked" after
     * release.
     */
    private synchronized boolean isCameraLocked() {
        return camera != null && cameraLocked;
    }

    private synchronized void lockCamera() {
        // Locking an already locked camera is logged as an IllegalStateException rather than
        // thrown.
        if (isCameraLocked()) {
            try {
                throw new IllegalStateException("Camera is still locked!");
            } catch (IllegalStateException e) {
                Log.e(TAG, "", e);
            }
        } else {
            try {
                // Camera.lock is called through reflection, so any failure is caught as a
                // reflection exception and logged, and cameraLocked stays unchanged.
                camera.getClass().getDeclaredMethod("lock").invoke(camera);
                cameraLocked = true;
                // After a successful lock, flash can be set exactly when the camera has one.
                listener.canSetFlash(supportsFlash() && isCameraLocked());
            } catch (SecurityException e) {
                Log.e(TAG, "", e);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "", e);
            }
        }
    }

    private synchronized void unlockCamera() {
        // Unlocking a camera that is not locked is only logged.
        if (!isCameraLocked()) {
            try {
                throw new IllegalStateException("Camera is still unlocked!");
            } catch (IllegalStateException e) {
                Log.e(TAG, "", e);
            }
        } else {
            try {
                camera.getClass().getDeclaredMethod("unlock").invoke(camera);
                cameraLocked = false;
                // isCameraLocked is now false, so the listener is always told that flash cannot be
                // set while the recorder holds the camera.
                listener.canSetFlash(supportsFlash() && isCameraLocked());
            } catch (SecurityException e) {
                Log.e(TAG, "", e);
            } catch (NoSuchMethodException e) {
                Log.e(TAG, "", e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "", e);
            }
        }

    }

    @Override
    public synchronized void stopPreview() {
        ULog.i(TAG, "[M]  stopPreview");
        // Preview state is reset and reported even when there is no camera.
        if (camera != null) {
            camera.stopPreview();
        }
        previewStarted = false;
        listener.onPreviewStateChanged(previewStarted);
    }

    @Override
    public synchronized void releaseCamera() {
        ULog.i(TAG, "[M]  releaseCamera");
        // releaseCamera unlocks before release and clears the field, so a second call does
        // nothing.
        if (camera != null) {
            unlockCamera();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // A fallback for recorders that were never destructed, so the camera can still be
            // released.
            releaseCamera();
        } finally {
            super.finalize();
        }
    }

    public void autoFocus() {
        ULog.d(TAG, "hq-autofocus");
        // Needs an open camera and a preview from createSurfaceView.
        camera.autoFocus(preview.autoFocusCB);
    }

    @Override
    public synchronized SurfaceView createSurfaceView() {
        ULog.i(TAG, "[M]  createSurfaceView()");
        // Registering this recorder as the surface callback is what starts the preview:
        // surfaceChanged triggers startPreview.
        preview = (HQCameraPreview) LayoutInflater.from(getContext()).inflate(R.layout.camerapreview_hq, null);
        preview.setNativeMediaRecorder(this);
        preview.addCallback(this);

        return preview;
    }

    @Override
    public void muteAudio(boolean mute) {
        ULog.i(TAG, "[M]  muteAudio(mute:" + mute + ")");
        // The flag is stored for isMuted, and the native side receives the same value.
        mMuted = mute;
        muteAudioNative(mute);
    }

    @Override
    public boolean isMuted() {
        return mMuted;
    }

    /**
     * Does nothing in this recorder.
     */
    @Override
    public void setNetworkType(int networkType) {
        ULog.d(TAG, "[M]  HQMediaRecorder setNetworkType dummy method");
    }

    /**
     * Runs the native server until startServerNative returns; stopServer joins this thread.
     */
    class ServerThread extends Thread {
        @Override
        public void run() {
            startServerNative();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder)
     */
    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        ULog.d(TAG, "surfaceChanged");

        // Preview setup runs on a new thread that takes the same lock, so it waits for any current
        // synchronized call to finish.
        mHolder = holder;

        new Thread("init_mr_thread") {
            public void run() {
                synchronized (HQMediaRecorder.this) {
                    // Skips setup if destruct ran or the surface was destroyed before this thread
                    // got the lock.
                    if (destructed || mHolder == null) {
                        return;
                    }

                    boolean result = startPreview(mHolder);
                    if (result) {
                        // The configuration is saved as the last used one only after the preview
                        // has started.
                        MediaRecorderUtils.setLastUsedConfiguration(getContext(), getCameraType(), getConfiguration());
                        dispatchRecorderReady(getConfiguration());
                    } else {
                        dispatchPrepareError();
                    }
                }
            };
        }.start();
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
     */
    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        ULog.d(TAG, "surfaceCreated");
        mHolder = holder;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
     */
    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        ULog.d(TAG, "surfaceDestroyed");
        // Recording cannot start again until a new surface is created.
        mHolder = null;
    }

    @Override
    public boolean isHQResolution() {
        return VelbedexApp.isHQResolution(getConfiguration().getWidth(), getConfiguration().getHeight());
    }

    @Override
    public boolean supportsFlash() {
        return flashLightAvailable;
    }

    @Override
    public boolean canStartAutofocus() {
        // Autofocus is allowed only while this process holds the camera, that is, not during
        // recording.
        return isCameraLocked();
    }

    @Override
    public boolean canSwitchCamera() {
        // Counts the camera types that have a stored configuration; for example, back and front
        // both configured gives 2, so switching is allowed, while only one configured gives 1 and
        // false.
        if (VelbedexCamera.isFrontFacingCameraAvailable()) {
            int supportedCams = 0;
            for (final VelbedexCamera.CameraType cam: VelbedexCamera.CameraType.values()) {
                supportedCams += MediaRecorderUtils.getConfiguration(context, cam) == null ? 0 : 1;
            }
            return supportedCams > 1;
        } else {
            return false;
        }
    }

    @Override
    public int getQuality() {
        return getConfiguration().getQuality();
    }

    private native void disableParsing();

    native void startServerNative();
}
