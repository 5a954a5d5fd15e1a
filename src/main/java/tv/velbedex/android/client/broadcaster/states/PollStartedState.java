/*
 * Active while a poll runs; it is entered from BroadcastStartedState after backend.startPoll. Only
 * the stop-poll message is handled here, and it leads back to s_BroadcastStarted. Every other
 * message is returned as unhandled.
 */
package tv.velbedex.android.client.broadcaster.states;

import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.client.broadcaster.BroadcasterControllerBackend;
import tv.velbedex.utils.hsm.HierarchicalState;

public class PollStartedState extends HierarchicalState
{
    private final static Logger logger = LoggerFactory.getLogger(PollStartedState.class);
    BroadcasterControllerBackend backend;

    public PollStartedState(BroadcasterControllerBackend hsm)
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
            // MSG_BACKEND_STOP_POLL returns to s_BroadcastStarted; exit() stops the poll first.
            case BroadcasterControllerBackend.MSG_BACKEND_STOP_POLL: {
                backend.transitionToState(backend.s_BroadcastStarted);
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
        // Runs whenever the state machine leaves this state, so any path out of a poll ends it,
        // not only the stop-poll message.
        backend.stopPoll();
    }
}
