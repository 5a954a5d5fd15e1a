/*
 * Hands camera broadcasting work to a backend thread and keeps a snapshot of its state for
 * callers. Each public command is posted as a message to a handler owned by the backend thread
 * started in the constructor, so the command returns at once and runs later. The backend reports
 * back through the BroadcasterControllerBackendHandler callbacks, which either store a value in a
 * field read by the query methods or pass the event on to the caller's handler. Query results
 * therefore show the last reported state, not the effect of a command that is still queued.
 */
package tv.velbedex.android.client.broadcaster;

import android.content.Context;
import android.os.Handler;
import android.util.Pair;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.analytics.Analytics;
import tv.velbedex.android.client.AbstractMediaRecorder;
import tv.velbedex.android.client.RTMPConnectionHandler.RTMPConnectionStatus;
import tv.velbedex.android.client.RTMPSessionListener;
import tv.velbedex.android.client.RtmpConnectParameters;
import tv.velbedex.android.client.SaveRecordParameters;
import tv.velbedex.android.client.StartPollParameters;
import tv.velbedex.library.player.impl.util.NativeLibs;
import tv.velbedex.loginmodule.Room;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.broadcast.VideoDescriptionCreator;
import tv.velbedex.velbedex.helper.GpsLocationFilter.OnLocationChangedListener;
import tv.velbedex.velbedex.helper.VelbedexCamera.CameraType;

public class BroadcasterController implements BroadcasterControllerBackendHandler
{
    /**
     * Loads the native library once, when the class is initialized, before any controller can be
     * constructed.
     */
    static
    {
        NativeLibs.load("Native");
    }

    private static final Logger logger = LoggerFactory.getLogger(BroadcasterController.class);

    private boolean isPollStarted = false;

    /**
     * These flags mirror backend state: only the callbacks below write them, the query methods
     * read them, and each stays false until the backend reports.
     */
    private boolean isPreviewStarted = false;
    private boolean isRecorderExists = false;
    private boolean isMuted = false;
    private boolean isMultipleCameraDetected = false;
    private boolean isFlashOn = false;

    /**
     * Written directly by pause() and resume() on the caller's side, so replaceCameraPreview sees
     * the change even while those messages are still queued.
     */
    private boolean isActivityPaused = false;

    /**
     * Starts at NotConnected and changes only through connectionStatusChanged.
     */
    private RTMPConnectionStatus connectionStatus = RTMPConnectionStatus.NotConnected;

    private boolean supportsFlash = false;
    /**
     * Starts true, so canSetFlash() follows supportsFlash alone until the backend reports
     * otherwise.
     */
    private boolean canSetFlash = true;

    /**
     * Read only for the analytics call when a broadcast starts; stays null until selectedCamera
     * has been called.
     */
    private CameraType cameraType;

    private List<Pair<Integer, Integer>> previewSizes;

    private final BroadcasterControllerFrontend frontendHandler;
    private final Handler backendHandler;

    private final OnLocationChangedListener locationListener;

    /**
     * Cleared at construction, on camera or recorder switch and on recorder error; only
     * onRecorderReady sets it.
     */
    private boolean isRecorderReady;

    final BroadcasterControllerHandler frontend;

    /**
     * Only the ordinal is sent to the backend, in the switch message's arg1, so the order of the
     * constants is what the backend receives.
     */
    public enum MediaRecorderType
    {
        Native
    }

    /**
     * Blocks the calling thread until the backend thread has opened its gate, so the handler is
     * usable as soon as the constructor returns.
     */
    public BroadcasterController(final Context context, final BroadcasterSession broadcasterSession,
                                 final BroadcasterControllerHandler frontend,
                                 final VideoDescriptionCreator videoDescriptionCreator)
    {
        logger.debug("J_BroadcasterApp::construct() START, object: {}", this);

        isRecorderReady = false;

        this.frontend = frontend;

        frontendHandler = new BroadcasterControllerFrontend(this);
        final BroadcasterControllerThread backendThread = new BroadcasterControllerThread(context, broadcasterSession,
                                                                                          frontendHandler,
                                                                                          videoDescriptionCreator);
        backendThread.start();
        // wait until the backend thread has set up its handler
        backendThread.gate.block();
        // Both values are read after the gate has opened, once the backend thread has set up its
        // handler.
        locationListener = backendThread.getLocationListener();
        backendHandler = backendThread.getHandler();

        logger.debug("J_BroadcasterApp::construct() END");
    }

    public void addRTMPSessionListener(final RTMPSessionListener listener)
    {
        // The listener travels as the message object and is registered later, on the backend
        // thread.
        backendHandler.sendMessage(backendHandler.obtainMessage(BroadcasterControllerBackend.MSG_BACKEND_SET_RTMP_LISTENER, listener));
    }

    public RTMPConnectionStatus getConnectionStatus()
    {
        return connectionStatus;
    }

    public void startBroadcast()
    {
        backendHandler.sendEmptyMessage(BroadcasterControllerBackend.MSG_BACKEND_START_BROADCAST);
    }

    public void stopBroadcast()
    {
        backendHandler.sendEmptyMessage(BroadcasterControllerBackend.MSG_BACKEND_STOP_BROADCAST);
    }

    public boolean isPollRunning()
    {
        return isPollStarted;
    }

    public final boolean isPreviewStarted()
    {
        // True only when the backend has reported both a running preview and an existing recorder.
        return isPreviewStarted && isRecorderExists;
    }

    public final boolean canExit()
    {
        // False only while a recorder exists but its preview is not started. For example,
        // exist=true with previewStarted=false gives false || false, which is false.
        return isPreviewStarted || !isRecorderExists;
    }

    public final boolean isAudioMuted()
    {
        return isMuted;
    }

    public final boolean canSwitchCamera()
    {
        return isMultipleCameraDetected;
    }

    public final void setFlashMode(final boolean flashMode)
    {
        logger.info("->setFlashMode: {}", flashMode);
        // The boolean is boxed as the message object. isFlashOn() keeps its old value until
        // onFlashModeChanged arrives.
        backendHandler.sendMessage(backendHandler.obtainMessage(BroadcasterControllerBackend.MSG_BACKEND_SET_FLASH_MODE, flashMode));
    }

    public final boolean isFlashOn()
    {
        logger.info("<-isFlashOn: {}", isFlashOn);
        return isFlashOn;
    }

    public final boolean supportsFlash()
    {
        logger.info("<-supportsFlash: {}", supportsFlash);
        return supportsFlash;
    }

    public final boolean canSetFlash()
    {
        logger.info("<-canSetFlash: {}", canSetFlash && supportsFlash);
        // Both flags must hold. With supportsFlash false the result is false, even with
        // canSetFlash still at its initial true.
        return canSetFlash && supportsFlash;
    }

    public void resume()
    {
        // The flag is set before the message is posted, so previews delivered meanwhile are no
        // longer skipped.
        isActivityPaused = false;
        backendHandler.sendEmptyMessage(BroadcasterControllerBackend.MSG_BACKEND_RESUME);
    }

    public void pause()
    {
        isActivityPaused = true;
        backendHandler.sendEmptyMessage(BroadcasterControllerBackend.MSG_BACKEND_PAUSE);
    }

    public void rtmpConnect(final String username, final String sessionId, final Room show)
    {
        // A message carries a single object, so the three values are bundled into one parameter
        // object.
        backendHandler.sendMessage(backendHandler.obtainMessage(BroadcasterControllerBackend.MSG_BACKEND_RTMP_CONNECT, new RtmpConnectParameters(username, sessionId,
                                                                                             show)));
    }

    public void rtmpDisconnect()
    {
        backendHandler.sendEmptyMessage(BroadcasterControllerBackend.MSG_BACKEND_RTMP_DISCONNECT);
    }

    public void destroy()
    {
        backendHandler.sendEmptyMessage(BroadcasterControllerBackend.MSG_BACKEND_DESTROY);
    }

    public void switchToNextCamera()
    {
        // Readiness is cleared at once, so isRecorderReady() reports false until the backend calls
        // onRecorderReady for the new camera.
        isRecorderReady = false;
        backendHandler.sendEmptyMessage(BroadcasterControllerBackend.MSG_BACKEND_SWITCH_TO_NEXT_CAMERA);
    }

    public void switchMediaRecorder(final MediaRecorderType type, final CameraType camera)
    {
        isRecorderReady = false;
        // Both enums travel as ordinals in arg1 and arg2, and the backend maps them back by the
        // same ordering.
        backendHandler.sendMessage(backendHandler.obtainMessage(BroadcasterControllerBackend.MSG_BACKEND_SWITCH_MEDIA_RECORDER, type.ordinal(), camera.ordinal()));
    }

    public void dropRecord()
    {
        backendHandler.sendEmptyMessage(BroadcasterControllerBackend.MSG_BACKEND_DROP_RECORD);
    }

    public void saveRecord(final String username, final String title, final String description)
    {
        backendHandler.sendMessage(backendHandler.obtainMessage(BroadcasterControllerBackend.MSG_BACKEND_SAVE_RECORD,
                                                                new SaveRecordParameters(username, title, description)));
    }

    public void startPoll(final String question, final String yes, final String no)
    {
        backendHandler.sendMessage(backendHandler.obtainMessage(BroadcasterControllerBackend.MSG_BACKEND_START_POLL, new StartPollParameters(question, yes, no)));
    }

    public void stopPoll()
    {
        backendHandler.sendEmptyMessage(BroadcasterControllerBackend.MSG_BACKEND_STOP_POLL);
    }

    public final void setAudioMuted(final boolean muted)
    {
        // isAudioMuted() changes only when onMuteStatusChanged reports the new state, not when
        // this message is sent.
        backendHandler.sendMessage(backendHandler.obtainMessage(BroadcasterControllerBackend.MSG_BACKEND_SET_AUDIO_MUTE, muted));
    }

    @Override
    public void onBroadcasterInitialized()
    {
        frontend.onBroadcasterInitialized();
    }

    @Override
    public void onBroadcastStarting()
    {
        frontend.onBroadcastStarting();
    }

    @Override
    public void onBroadcastStartingInterrupted()
    {
        frontend.onBroadcastStartingInterrupted();
    }

    @Override
    public void onBroadcastStarted()
    {
        frontend.onBroadcastStarted();
        // Uses the cached camera and sizes. If selectedCamera never arrived, cameraType is null
        // and the front-facing flag is false, and previewSizes may still be null.
        Analytics.broadcastStarted((cameraType == CameraType.FRONT_FACING), previewSizes);
    }

    @Override
    public void onBroadcastStopping()
    {
        frontend.onBroadcastStopping();
    }

    @Override
    public void onBroadcastStoppingInterrupted()
    {
        frontend.onBroadcastStoppingInterrupted();
    }

    @Override
    public void onBroadcastStopped()
    {
        frontend.onBroadcastStopped();
    }

    @Override
    public void onRecorderError()
    {
        // Readiness is cleared before forwarding, so a frontend that queries isRecorderReady()
        // inside its callback already sees false.
        isRecorderReady = false;
        frontend.onRecorderError();
    }

    @Override
    public void onRecorderReady()
    {
        isRecorderReady = true;
        frontend.onRecorderReady();
    }

    @Override
    public void replaceCameraPreview(final AbstractMediaRecorder mediaRecorder)
    {
        // While the activity is paused the new preview is dropped here: no surface view is created
        // and nothing is stored.
        if (!isActivityPaused)
        {
            frontend.replaceCameraPreview(mediaRecorder.createSurfaceView(), mediaRecorder.getResolution());
        }
    }

    @Override
    public void pollStatus(final boolean running)
    {
        isPollStarted = running;
    }

    @Override
    public void onPreviewStateChanged(final boolean previewStarted)
    {
        // The query methods combine this flag with isRecorderExists rather than reading it alone.
        this.isPreviewStarted = previewStarted;
    }

    @Override
    public void recorderStateChanged(final boolean exist)
    {
        this.isRecorderExists = exist;
    }

    @Override
    public void onMuteStatusChanged(final boolean muteed)
    {
        this.isMuted = muteed;
    }

    @Override
    public void onMultipleCameraDetected(final boolean multiple)
    {
        this.isMultipleCameraDetected = multiple;
    }

    @Override
    public void onFlashModeChanged(boolean isFlashOn)
    {
        logger.info("-<-onFlashModeChanged: {}", isFlashOn);
        // The value is cached before forwarding, so isFlashOn() called from the frontend callback
        // returns the new state.
        this.isFlashOn = isFlashOn;
        frontend.onFlashModeChanged(isFlashOn);
    }

    @Override
    public void isSupportsFlash(boolean isSupportsFlash)
    {
        logger.info("-<-isSupportsFlash : {}", isSupportsFlash);
        this.supportsFlash = isSupportsFlash;
    }

    @Override
    public void canSetFlash(boolean canSetFlash)
    {
        logger.info("-<-canSetFlash : {}", canSetFlash);
        this.canSetFlash = canSetFlash;
    }

    public OnLocationChangedListener getLocationListener()
    {
        // Returns the listener fetched from the backend thread at construction, the same object on
        // every call.
        return locationListener;
    }

    public boolean isRecorderReady()
    {
        return isRecorderReady;
    }

    @Override
    public void connectionStatusChanged(final RTMPConnectionStatus status)
    {
        // This is the value getConnectionStatus() returns.
        this.connectionStatus = status;
    }

    @Override
    public void supportsPreviewSizes(final List<Pair<Integer, Integer>> sizes)
    {
        // The list is stored as given, without a copy here, and is used only for the analytics
        // report in onBroadcastStarted.
        previewSizes = sizes;
    }

    @Override
    public void selectedCamera(final CameraType camera)
    {
        cameraType = camera;
    }
}
