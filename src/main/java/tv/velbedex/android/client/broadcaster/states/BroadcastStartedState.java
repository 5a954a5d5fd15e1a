/*
 * Handles messages while a broadcast is running: pause, poll start, record save and broadcast
 * stop, with every other message returned as unhandled. recordSaved records whether a save arrived
 * during the current visit and picks where stopping leads. If a save arrived, the target is
 * s_BroadcastStopped, and otherwise it is s_BroadcastStopping, where the record is still saved or
 * dropped. exit() calls backend.stopBroadcast whenever the state machine leaves this state.
 */
package tv.velbedex.android.client.broadcaster.states;

import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.client.SaveRecordParameters;
import tv.velbedex.android.client.StartPollParameters;
import tv.velbedex.android.client.broadcaster.BroadcasterControllerBackend;
import tv.velbedex.utils.hsm.HierarchicalState;

public class BroadcastStartedState extends HierarchicalState
{
    private final static Logger logger = LoggerFactory.getLogger(BroadcastStartedState.class);
    BroadcasterControllerBackend backend;
    private boolean recordSaved;

    public BroadcastStartedState(BroadcasterControllerBackend hsm)
    {
        backend = hsm;
    }

    @Override
    public void enter()
    {
        // Reset on each entry so that a save from an earlier broadcast cannot skip the stopping
        // state.
        recordSaved = false;
    }

    @Override
    public boolean processMessage(Message message)
    {
        boolean retVal;
        switch (message.what) {
            case BroadcasterControllerBackend.MSG_BACKEND_PAUSE: {
                logger.debug("BroadcastStartedState MSG_BACKEND_PAUSE");
                // The pause is deferred before the transition rather than consumed, so the next
                // state gets it too; BroadcastStoppingState defers it again and treats it as a
                // drop.
                backend.deferMessage(message);
                backend.transitionToState(exitState());
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_START_POLL: {
                backend.startPoll((StartPollParameters) message.obj);
                backend.transitionToState(backend.s_PollStarted);
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_SAVE_RECORD: {
                backend.saveRecord((SaveRecordParameters) message.obj);
                // Makes exitState choose s_BroadcastStopped, because this record already has its
                // save decision.
                recordSaved = true;
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_STOP_BROADCAST: {
                logger.debug("BroadcastStartedState MSG_BACKEND_STOP_BROADCAST");
                backend.transitionToState(exitState());
                retVal = true;
                break;
            }
            default:
                // Returning false passes the message up the state hierarchy.
                retVal = false;
        }
        return retVal;
    }

    @Override
    public void exit()
    {
        backend.stopBroadcast();
    }

    private HierarchicalState exitState()
    {
        // For example, a save followed by a stop lands in s_BroadcastStopped, while a stop alone
        // lands in s_BroadcastStopping to wait for a save or drop.
        return recordSaved ? backend.s_BroadcastStopped : backend.s_BroadcastStopping;
    }
}
