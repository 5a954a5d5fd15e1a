/*
 * Runs a live camera broadcast. It owns the camera, recorder and preview built by
 * BroadcasterFactory, an RTMP session that publishes the stream, and an RGW client for title and
 * video metadata requests. initRecorder must run before the other control calls, which read
 * camera, recorder and the RTMP session without null checks; onSurfaceCreated then binds the
 * camera to the preview surface. startBroadcast moves the start work to a private background
 * HandlerThread and reports back on the main thread. RTMP session callbacks update the connection
 * and error flags that stopBroadcast combines to decide whether the record is saved, dropped or
 * reported deleted.
 */
package velbedex.bc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import velbedex.bc.camera.CameraCreationError;
import velbedex.bc.camera.CameraType;
import velbedex.bc.camera.RecorderCamera;
import velbedex.bc.encode.video.VideoResolution;
import velbedex.bc.preview.CameraPreview;
import velbedex.bc.preview.PreviewListener;
import velbedex.bc.preview.SurfaceAdapter;
import velbedex.bc.recorder.Recorder;
import velbedex.bc.rgw.BroadcasterRgwClient;
import velbedex.bc.rgw.RgwResponse;
import velbedex.bc.rtmp.RTMPSessionListener;
import velbedex.bc.rtmp.RtmpC;
import velbedex.bc.rtmp.RtmpClient;
import velbedex.bc.rtmp.ThreadSafeRtmpClient;

class BroadcasterImpl implements Broadcaster, PreviewListener, RTMPSessionListener {

    private static final Logger logger = LoggerFactory.getLogger(BroadcasterImpl.class);
    /**
     * A broadcast shorter than this, measured from startTimeStamp, counts as a short video and its
     * record is dropped.
     */
    private static final int MIN_RECORDED_MILLISECS = 5000;
    /**
     * Pause in milliseconds after the stream starts, and before a short record is dropped.
     */
    private static final int WAIT_WORKAROUND = 1000;

    private final BroadcasterListener listener;
    private final Activity context;
    private final CameraPreview preview;
    private final BroadcasterConfig config;

    private final BroadcasterRgwClient rgwClient;

    private final HandlerThread thread;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on thread and carries the broadcast start sequence; it stops accepting work once
     * destroy quits the thread.
     */
    private final Handler background;

    private RecorderCamera camera;
    private Recorder recorder;
    /**
     * True once initRecorder has built camera and recorder; it guards teardown in initRecorder and
     * destroy.
     */
    private boolean initialized;

    private String broadcastTitle;
    /**
     * Volatile because the queued start task reads it on the background thread and again on the
     * main thread, to skip work for a broadcast that is already stopped.
     */
    private volatile boolean broadcasting;
    private final boolean rearCamera;
    private final boolean frontCamera;

    private volatile boolean shortVideo;
    private volatile boolean recordError;
    private long startTimeStamp;
    /**
     * Set by onConnectionSuccess and cleared by onReconnecting; stopBroadcast treats the broadcast
     * as recorded only while it is true.
     */
    private boolean rtmpIsConnected;

    private final RtmpC rtmpc;
    private RtmpClient mRtmpSession;

    static {
        // Native libraries are chosen by platform level: API 23 (M) and later loads one library,
        // earlier levels load two.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            System.loadLibrary("velbedex23");
        } else {
            System.loadLibrary("aceh263");
            System.loadLibrary("velbedex");
        }
    }

    BroadcasterImpl(
            Activity context,
            CameraPreview preview,
            BroadcasterConfig config,
            BroadcasterListener listener
    ) {
        this.context = context;
        this.config = config;
        this.listener = listener;
        this.preview = preview;
        this.frontCamera = checkFrontCamera(context);
        this.rearCamera = checkRearCamera(context);
        this.rgwClient = new BroadcasterRgwClient(config.sessionId, config.username);
        this.rtmpc = new RtmpC(
                config.appCode,
                config.appFlavor,
                config.appVersion,
                config.appBrandId,
                config.buildNumber,
                config.deviceDescription,
                config.deviceUDID);

        thread = createHandlerThread();
        thread.start();
        background = new Handler(thread.getLooper());
    }

    private HandlerThread createHandlerThread() {
        String threadName = String.format("%s-%d", BroadcasterImpl.class.getSimpleName(), hashCode());
        return new HandlerThread(threadName);
    }

    private boolean checkFrontCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * A device with exactly one camera that also reports a front camera has no rear camera, even
     * though FEATURE_CAMERA is present; otherwise FEATURE_CAMERA alone decides.
     */
    private boolean checkRearCamera(Context context) {
        boolean hasCam = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        boolean hasOnlyFront = Camera.getNumberOfCameras() == 1 && checkFrontCamera(context);
        return hasCam && !hasOnlyFront;
    }

    @Override
    public boolean hasFrontCamera() {
        return frontCamera;
    }

    @Override
    public boolean hasRearCamera() {
        return rearCamera;
    }

    @Override
    public void initRecorder(CameraType cameraType, boolean openGl, NetworkType networkType) {
        // Re-initialising first stops any running capture and tears down the old camera, preview
        // and recorder, so the factory can build fresh ones.
        if (initialized) {
            if (broadcasting) {
                camera.stopRecording();
                recorder.stop();
                broadcasting = false;
            }
            camera.release();
            camera = null;
            preview.release();
            recorder.destruct();
            recorder = null;
            listener.onRecorderDestroyed();
        }
        try {
            BroadcasterFactory.BroadcasterComponents components =
                    new BroadcasterFactory(context, cameraType, preview, openGl, config, networkType).create();
            preview.setListener(this);
            camera = components.camera;
            recorder = components.recorder;
            // The RTMP session survives re-initialisation; only the first call creates it.
            if (mRtmpSession == null) {
                mRtmpSession = new ThreadSafeRtmpClient(
                        config.sessionId,
                        Long.toString(config.channelId),
                        config.hardwareEncode,
                        rgwClient,
                        this);
            }
        } catch (CameraCreationError ex) {
            // Camera creation errors leave here unchecked, wrapped in RuntimeException.
            throw new RuntimeException(ex);
        }
        // Set only after creation succeeded.
        initialized = true;
    }

    @Override
    public void onSurfaceCreated(SurfaceAdapter surface) {
        camera.onSurfaceCreated(recorder, surface);
        if (!camera.isPreviewResolutionCorrect()) {
            listener.onPreviewSettingFailed();
        }
        BroadcasterListener.CameraFeatures cameraFeatures = new BroadcasterListener.CameraFeatures(
                camera.isHdSupported(), camera.supportsFlash(), config.switchableCamera);
        listener.onRecorderCreated(cameraFeatures);
        mRtmpSession.setHlsCompatibility(camera.supportsHls());
    }

    @Override
    public void onAutoFocus() {
        camera.autoFocus();
    }

    @Override
    public void dropRecord() {
        mRtmpSession.dropRecord();
    }

    @Override
    public void saveRecord(String title) {
        mRtmpSession.saveRecord(config.username, title, config.description);
    }

    @Override
    public void stopBroadcast(boolean saveRecord) {
        broadcasting = false;
        // Example: stopping 3000 ms after startTimeStamp is under 5000, so shortVideo is set;
        // stopping at 6000 ms is not.
        if (System.currentTimeMillis() - startTimeStamp < MIN_RECORDED_MILLISECS) {
            shortVideo = true;
        }
        mRtmpSession.stopBroadcast();
        camera.stopRecording();
        recorder.stop();
        // A short record is dropped after blocking the calling thread for WAIT_WORKAROUND ms.
        if (shortVideo) {
            try {
                Thread.sleep(WAIT_WORKAROUND);

            } catch (InterruptedException e) {
                logger.error("Swallowed exception", e);
            }
            dropRecord();
        }
        // The broadcast counts as recorded only when it is long enough, no record error or limit
        // was reported, and the RTMP connection is up. A short video therefore reports
        // deletedRecord as false.
        boolean recorded = !shortVideo && !recordError && rtmpIsConnected;
        if (recorded && saveRecord) {
            saveRecord(broadcastTitle);
        }
        // True only for a recording that would have been kept, where the caller chose not to save
        // it.
        boolean deletedRecord = recorded && !saveRecord;
        listener.onBroadcastStopped(deletedRecord, System.currentTimeMillis() - startTimeStamp);
    }

    @Override
    public void startBroadcast(final String broadcastTitle) {
        this.broadcastTitle = broadcastTitle;
        broadcasting = true;
        recordError = false;
        shortVideo = false;
        // Provisional start time, replaced once the start calls below have finished.
        startTimeStamp = System.currentTimeMillis();
        // Start work runs off the caller thread. A stopBroadcast before the task runs clears
        // broadcasting, and the task returns without starting anything.
        background.post(new Runnable() {
            @Override
            public void run() {
                if (!broadcasting) {
                    return;
                }
                recorder.start();
                camera.startRecording();
                mRtmpSession.startBroadcast();
                // Reset so the short-video check in stopBroadcast measures from the actual stream
                // start rather than from the request.
                startTimeStamp = System.currentTimeMillis();
                try {
                    Thread.sleep(WAIT_WORKAROUND);

                } catch (InterruptedException ex) {
                    logger.warn("", ex);
                }
                // The listener is notified on the main thread, one WAIT_WORKAROUND after the
                // stream start, and only then is the title sent.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A broadcast stopped during the wait (the screen left and destroyed the
                        // camera) is not reported as started.
                        if (!broadcasting) {
                            return;
                        }
                        listener.onBroadcastStarted(listPreviewSizes());
                        setBroadcastTitle(broadcastTitle);
                    }
                });
            }
        });
    }

    private void setBroadcastTitle(String title) {
        Call<RgwResponse> call = rgwClient.setBroadcastTitle(config.channelId, title);
        call.enqueue(new Callback<RgwResponse>() {
            @Override
            public void onResponse(Call<RgwResponse> call, Response<RgwResponse> response) {
                // An error means the HTTP call failed or the body reports success as false; the
                // body is read only for successful responses. Example: a 200 response with success
                // false and an error object logs its code and message, while a 500 logs no detail.
                boolean hasError = !response.isSuccessful() || !response.body().success;
                if (hasError) {
                    RgwResponse.ErrorObject errorObj = response.isSuccessful() ? response.body().error : null;
                    String err = errorObj != null ? String.format(" %s: %s", errorObj.code, errorObj.message) : "";
                    logger.error("Error setting broadcast title.{}", err);
                }
            }

            // Transport failures are ignored.
            @Override
            public void onFailure(Call<RgwResponse> call, Throwable t) {
            }
        });
    }

    private List<Pair<Integer, Integer>> listPreviewSizes() {
        List<Pair<Integer, Integer>> previewSizes = new ArrayList<Pair<Integer, Integer>>();
        // Pairs are width then height, in the order the camera lists them.
        for (VideoResolution resolution : camera.getSupportedPreviewSizes()) {
            previewSizes.add(new Pair<Integer, Integer>(resolution.width, resolution.height));
        }
        return previewSizes;
    }

    @Override
    public void destroy() {
        // Clearing the flag makes a queued start task that has not yet run return early.
        if (broadcasting) {
            broadcasting = false;
        }
        if (initialized) {
            camera.release();
            preview.release();
            recorder.destruct();
            listener.onRecorderDestroyed();
            camera = null;
            recorder = null;
            initialized = false;
        }
        if (mRtmpSession != null) {
            mRtmpSession.destroy();
            mRtmpSession = null;
        }
        // The RtmpC handle is released on every destroy, initialised or not. Quitting the thread
        // ends the background looper, so start tasks posted later never run.
        rtmpc.release();
        thread.quit();
    }

    @Override
    public void onRecordStarted(String recordId) {
        // The new record's metadata is updated with the current title, the config description, the
        // flag true, and the tags android, mobile and the username; the outcome is ignored.
        String[] tags = new String[]{
                "android",
                "mobile",
                config.username,
        };
        List<String> tagList = Arrays.asList(tags);
        Call<RgwResponse> call = rgwClient.updateVideo(recordId, broadcastTitle, config.description, true, tagList);
        call.enqueue(new Callback<RgwResponse>() {
            @Override
            public void onResponse(Call<RgwResponse> call, Response<RgwResponse> response) {
            }

            @Override
            public void onFailure(Call<RgwResponse> call, Throwable t) {
            }
        });
    }

    @Override
    public void onRecordSaved(String recordId) {
        listener.onRecordSaved();
    }

    @Override
    public void onRecordError() {
        recordError = true;
        // An error that arrives after stopBroadcast marked the video short is reported as
        // ShortVideo, otherwise as Other. Either way recordError stops the record from counting as
        // recorded.
        BroadcasterListener.RecordError recordError = shortVideo
                ? BroadcasterListener.RecordError.ShortVideo : BroadcasterListener.RecordError.Other;
        listener.onRecordError(recordError);
    }

    @Override
    public void onRecordTimerWarning(int secondsRemaining) {
        listener.onRecordTimerWarning(secondsRemaining);
    }

    @Override
    public void onRecordLimitExceeded() {
        // Also sets recordError, so a later stopBroadcast does not save the record.
        recordError = true;
        listener.onRecordLimitExceeded();
    }

    @Override
    public void onRecordReady(String id, String hls) {
        listener.onRecordReady(id, hls);
    }

    @Override
    public void onViewerCountChanged(boolean enabled, int viewerCount) {
        listener.onViewerCountChanged(enabled, viewerCount);
    }

    @Override
    public void onFrameDropInfo(int dropCount, int frameCount, float dropPercent) {
        listener.onFrameDropInfo(dropCount, frameCount, dropPercent);
    }

    @Override
    public void onConnectionSuccess() {
        rtmpIsConnected = true;
        listener.onConnected();
    }

    @Override
    public void onStreamPublished(final boolean deviceChanged) {
        listener.onStreamPublished();
        // A device change restarts capture on a separate short-lived thread, so the callback
        // returns without waiting for the recorder and camera to start.
        if (deviceChanged) {
            new Thread("restart-recorder") {
                @Override
                public void run() {
                    recorder.start();
                    camera.startRecording();
                }
            }.start();
        }
    }

    @Override
    public void onReconnecting(final boolean stop, boolean reconnecting) {
        rtmpIsConnected = false;
        listener.onReconnecting(reconnecting);
        // Capture is paused only when the session is neither stopping nor retrying and a broadcast
        // is running; the broadcasting flag itself stays set.
        if (!stop && !reconnecting && broadcasting) {
            camera.stopRecording();
            recorder.stop();
        }
    }

    @Override
    public void onRecordDropped() {
        listener.onRecordDropped();
    }

    @Override
    public void onSessionOrChannelError() {
        listener.onSessionOrChannelError();
    }

    /**
     * Delegates to the recorder, so it needs a completed initRecorder.
     */
    @Override
    public final void muteAudio(boolean isMute) {
        recorder.muteAudio(isMute);
    }

    @Override
    public void switchFlash(boolean on) {
        camera.setFlash(on);
        // Notify only if the flash actually reached the requested state
        if (camera.isFlashOn() == on) {
            listener.onFlashSwitched(on);
        }
    }
}
