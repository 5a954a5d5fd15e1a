/*
 * Handles messages while an RTMP connection is up. A disconnect moves to s_RecorderStarted.
 * Continue-record calls backend.continueRecord and moves to s_BroadcastStopped. Recorder stop,
 * recorder restart and RTMP listener changes are delegated to the backend with no change of state.
 * exit() calls backend.rtmpDisconnect each time the state machine leaves this state.
 */
package tv.velbedex.android.client.broadcaster.states;

import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.client.RTMPSessionListener;
import tv.velbedex.android.client.broadcaster.BroadcasterControllerBackend;
import tv.velbedex.utils.hsm.HierarchicalState;

public class RTMPConnectedState extends HierarchicalState
{
    private final static Logger logger = LoggerFactory.getLogger(RTMPConnectedState.class);
    BroadcasterControllerBackend backend;

    public RTMPConnectedState(BroadcasterControllerBackend hsm)
    {
        backend = hsm;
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
            case BroadcasterControllerBackend.MSG_BACKEND_RTMP_DISCONNECT: {
                // The actual disconnect happens in exit() while this transition leaves the state.
                backend.transitionToState(backend.s_RecorderStarted);
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_CONTINUE_RECORD: {
                // continueRecord runs before the transition, so it completes before exit()
                // disconnects.
                backend.continueRecord();
                backend.transitionToState(backend.s_BroadcastStopped);
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_STOP_MEDIARECORDER: {
                // Handled in place; the state is unchanged, so the connection stays up.
                backend.handleStopRecorder();
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_RESTART_MEDIARECORDER: {
                backend.handleRestartMediaRecorder();
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_SET_RTMP_LISTENER: {
                // message.obj must be an RTMPSessionListener or the cast throws
                // ClassCastException; a null obj passes the cast unchanged.
                backend.setRTMPSessionListener((RTMPSessionListener) message.obj);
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
        // Calls rtmpDisconnect on any exit, whichever message triggered the transition.
        backend.rtmpDisconnect();
    }
}
