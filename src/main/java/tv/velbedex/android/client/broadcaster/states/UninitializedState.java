/*
 * Handles the period before any recorder exists. A resume starts the native media recorder with
 * the session's default camera, through resume() and createRecorder(), and then moves to
 * s_RecorderStarted. RecorderStartedState returns here on pause after releasing its recorder, so
 * each resume creates a new one. Flash requests are logged and consumed, and other messages are
 * returned as unhandled.
 */
package tv.velbedex.android.client.broadcaster.states;

import android.os.ConditionVariable;
import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.client.broadcaster.BroadcasterController;
import tv.velbedex.android.client.broadcaster.BroadcasterControllerBackend;
import tv.velbedex.velbedex.BroadcasterSession;
import tv.velbedex.velbedex.helper.VelbedexCamera;
import tv.velbedex.utils.hsm.HierarchicalState;

/**
 * Starting state; MSG_BACKEND_RESUME creates the recorder and moves to s_RecorderStarted.
 */
public class UninitializedState extends HierarchicalState
{
    private static final Logger logger = LoggerFactory.getLogger(UninitializedState.class);
    final ConditionVariable mediaRecorderStartupGate = new ConditionVariable();
    BroadcasterControllerBackend backend;
    /**
     * Read on each resume, so the default camera that applies is the one the session reports at
     * that moment.
     */
    private final BroadcasterSession session;

    public UninitializedState(BroadcasterControllerBackend hsm, final BroadcasterSession session)
    {
        backend = hsm;
        this.session = session;
    }

    @Override
    public void enter()
    {
    }

    @Override
    public boolean processMessage(Message message)
    {
        boolean retVal;
        switch (message.what) {
            case BroadcasterControllerBackend.MSG_BACKEND_RESUME: {
                // The recorder is started before the transition, so RecorderStartedState's exit
                // has a recorder to release.
                resume();
                backend.transitionToState(backend.s_RecorderStarted);
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_SET_FLASH_MODE: {
                logger.warn("UninitializedState handleMessage MSG_BACKEND_SET_FLASH_MODE");
                retVal = true;
                break;
            }
            default:
                retVal = false;
        }
        return retVal;
    }

    @Override
    public void exit()
    {
    }

    private void resume()
    {
        // Creating the recorder is the whole of the resume work in this state.
        createRecorder();
    }

    private void createRecorder()
    {
        // Always uses the Native recorder type; the session's default camera value must be a
        // VelbedexCamera.CameraType, otherwise the cast throws ClassCastException.
        backend.startMediaRecorder(BroadcasterController.MediaRecorderType.Native,
                (VelbedexCamera.CameraType) session.getDefaultCamera().get());
    }
}
