/*
 * Waits after a broadcast stops for a decision about its record. A drop, a save or a pause each
 * lead to s_BroadcastStopped, and saveRecordParams holds the choice until exit(). On exit, a
 * stored save is carried out and otherwise the record is dropped. Any other message is returned as
 * unhandled and the state stays put.
 */
package tv.velbedex.android.client.broadcaster.states;

import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.client.SaveRecordParameters;
import tv.velbedex.android.client.broadcaster.BroadcasterControllerBackend;
import tv.velbedex.utils.hsm.HierarchicalState;

public class BroadcastStoppingState extends HierarchicalState
{
    private final static Logger logger = LoggerFactory.getLogger(BroadcastStoppingState.class);
    BroadcasterControllerBackend backend;
    /**
     * Non-null only between a save message and the next exit().
     */
    SaveRecordParameters saveRecordParams = null;

    public BroadcastStoppingState(BroadcasterControllerBackend hsm)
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
            case BroadcasterControllerBackend.MSG_BACKEND_DROP_RECORD: {
                logger.trace("BroadcastStoppingState MSG_BACKEND_DROP_RECORD");
                // Cleared even if an earlier save stored parameters, so the most recent decision
                // wins.
                saveRecordParams = null;
                backend.transitionToState(backend.s_BroadcastStopped);
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_SAVE_RECORD: {
                logger.trace("BroadcastStoppingState MSG_BACKEND_SAVE_RECORD");
                // Kept here, not saved at once; exit() performs the save during the transition
                // below.
                saveRecordParams = (SaveRecordParameters) message.obj;
                backend.transitionToState(backend.s_BroadcastStopped);
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_PAUSE: {
                // A pause counts as a drop, and the message is deferred so that s_BroadcastStopped
                // or a parent can still handle it.
                saveRecordParams = null;
                backend.deferMessage(message);
                backend.transitionToState(backend.s_BroadcastStopped);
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
        logger.trace("BroadcastStoppingState exit");
        // A null value means drop; only a non-null value from MSG_BACKEND_SAVE_RECORD saves the record.
        if (saveRecordParams != null) {
            backend.saveRecord(saveRecordParams);
        } else {
            backend.dropRecord();
        }
        // Cleared so that the next visit starts with a drop unless a new save arrives.
        saveRecordParams = null;
    }
}
