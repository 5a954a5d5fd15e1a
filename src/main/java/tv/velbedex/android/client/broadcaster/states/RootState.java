/*
 * Top-level fallback state that sees every message no inner state handles. Destroy makes the
 * backend quit, and exit() then destroys the backend. A media recorder switch reads both enum
 * values from the message's integer arguments. Drop-record, RTMP-disconnect and recorder-ready are
 * consumed with only a log line. The value -1 and any unknown message return false, and an unknown
 * message is also logged as a warning naming the current state.
 */
package tv.velbedex.android.client.broadcaster.states;

import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.client.broadcaster.BroadcasterController;
import tv.velbedex.android.client.broadcaster.BroadcasterControllerBackend;
import tv.velbedex.velbedex.helper.VelbedexCamera;
import tv.velbedex.utils.hsm.HierarchicalState;

//TODO refactor to eliminate a lot of duplicated messages
public class RootState extends HierarchicalState
{
    private final static Logger logger = LoggerFactory.getLogger(RootState.class);
    BroadcasterControllerBackend backend;

    public RootState(BroadcasterControllerBackend hsm)
    {
        backend = hsm;
    }

    @Override
    public void enter()
    {
        logger.debug("{}.enter", getName());
    }

    @Override
    public boolean processMessage(Message message)
    {
        // Logs each message that reaches the root, handled or not.
        logger.debug("{}.processMessage what={}", getName(), message.what);

        boolean retVal;
        switch (message.what) {
            case BroadcasterControllerBackend.MSG_BACKEND_DESTROY: {
                logger.info("RootState-> MSG_BACKEND_DESTROY");
                // MSG_BACKEND_DESTROY asks the backend to quit; exit() then destroys it.
                backend.quit();
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_SWITCH_MEDIA_RECORDER: {
                logger.trace("Root state: switchMediaRecorder");
                // arg1 and arg2 are ordinals in enum declaration order, for example arg1 0 picks
                // the first MediaRecorderType constant. A value outside the range throws
                // ArrayIndexOutOfBoundsException, and reordering either enum changes which
                // constant a sender's number selects.
                BroadcasterController.MediaRecorderType recorderType = BroadcasterController.MediaRecorderType.values()[message.arg1];
                VelbedexCamera.CameraType cameraType = VelbedexCamera.CameraType.values()[message.arg2];
                backend.switchMediaRecorder(recorderType, cameraType);
                retVal = true;
                break;
            }
            // The drop-record, RTMP-disconnect and recorder-ready messages are consumed here as
            // fallbacks so they are not logged as unexpected.
            case BroadcasterControllerBackend.MSG_BACKEND_DROP_RECORD: {
                logger.info("RootState-> MSG_BACKEND_DROP_RECORD");
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_RTMP_DISCONNECT: {
                logger.warn("ignoring RTMP_DISCONNECT message");
                retVal = true;
                break;
            }
            // The log names this value HSM_QUIT_CMD; returning false leaves it unhandled.
            case -1: {
                logger.info("RootState-> HSM_QUIT_CMD");
                retVal = false;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_RECORDER_READY: {
                logger.trace("RootState-> MSG_BACKEND_RECORDER_READY");
                retVal = true;
                break;
            }
            default: {
                // The array supplies the two placeholders, the name of the currently active state
                // and the message itself.
                logger.warn("Unexpected message at:\n" + "\t---{} state\n" + "\t--- message: {}", new Object[] {
                        backend.getActualState().getName(), message });
                retVal = false;
            }
        }
        return retVal;
    }

    @Override
    public void exit()
    {
        logger.debug("{}.exit", getName());
        // Destroys the backend whenever the root state is left; this follows the quit requested on
        // destroy.
        backend.destroy();
    }
}
