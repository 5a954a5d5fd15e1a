/*
 * Performs a switch to the next camera and guards it until the recorder reports ready. enter()
 * starts the switch through backend.switchToNextCamera. While the switch runs, further switch and
 * flash requests are logged and swallowed. Recorder-ready is the only transition this class makes,
 * and it returns to s_BroadcastStopped. Other messages are returned as unhandled.
 */
package tv.velbedex.android.client.broadcaster.states;

import android.os.ConditionVariable;
import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.client.broadcaster.BroadcasterControllerBackend;
import tv.velbedex.utils.hsm.HierarchicalState;

public class CameraSwitchingState extends HierarchicalState
{
    private final static Logger logger = LoggerFactory.getLogger(CameraSwitchingState.class);
    final ConditionVariable mediaRecorderStartupGate = new ConditionVariable();
    BroadcasterControllerBackend backend;

    public CameraSwitchingState(BroadcasterControllerBackend hsm)
    {
        backend = hsm;
    }

    @Override
    public void enter()
    {
        // The switch starts right on entry, for example straight after BroadcastStoppedState
        // handles a switch request.
        backend.switchToNextCamera();
    }

    @Override
    public boolean processMessage(Message message)
    {
        boolean retVal;
        switch (message.what) {
            case BroadcasterControllerBackend.MSG_BACKEND_SWITCH_TO_NEXT_CAMERA:
                // Returning true consumes the request, so it is dropped rather than passed up or
                // queued for later.
                logger.warn("Switch camera during switch camera");
                retVal = true;
                break;
            case BroadcasterControllerBackend.MSG_BACKEND_SET_FLASH_MODE:
                logger.warn("set flash during switch camera");
                retVal = true;
                break;
            case BroadcasterControllerBackend.MSG_BACKEND_RECORDER_READY:
                logger.warn("MSG_BACKEND_RECORDER_READY during switch camera");
                // Ends the switch and returns to the idle broadcast state.
                backend.transitionToState(backend.s_BroadcastStopped);
                retVal = true;
                break;
            default:
                retVal = false;
        }
        return retVal;
    }

    @Override
    public void exit()
    {
    }
}
