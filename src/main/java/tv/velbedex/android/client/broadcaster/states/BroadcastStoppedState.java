/*
 * Idle state with no broadcast running, from which a broadcast or a camera switch can start. A
 * broadcast start calls backend.startBroadcast and then moves to s_BroadcastStarted. A camera
 * switch only moves to s_CameraSwitching, whose enter() does the switch. Every other message is
 * returned as unhandled.
 */
package tv.velbedex.android.client.broadcaster.states;

import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.client.broadcaster.BroadcasterControllerBackend;
import tv.velbedex.utils.hsm.HierarchicalState;

public class BroadcastStoppedState extends HierarchicalState
{
    private final static Logger logger = LoggerFactory.getLogger(BroadcastStoppedState.class);
    BroadcasterControllerBackend backend;

    public BroadcastStoppedState(BroadcasterControllerBackend hsm)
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
            case BroadcasterControllerBackend.MSG_BACKEND_START_BROADCAST: {
                backend.startBroadcast();
                // startBroadcast runs before the transition, and it pairs with the stopBroadcast
                // that BroadcastStartedState.exit calls.
                backend.transitionToState(backend.s_BroadcastStarted);
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_SWITCH_TO_NEXT_CAMERA: {
                // No switch happens here; CameraSwitchingState.enter performs it as soon as the
                // transition enters that state.
                backend.transitionToState(backend.s_CameraSwitching);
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
}
