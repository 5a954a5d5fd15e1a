/*
 * Handles messages once the media recorder is running. A pause returns to s_Uninitialized, and
 * because exit() then releases the recorder, the next resume must create a new one. An RTMP
 * connect calls backend.rtmpConnect and then moves to s_BroadcastStopped. Audio mute and flash
 * mode changes are applied in place. A camera switch request is consumed with no action, and other
 * messages are returned as unhandled.
 */
package tv.velbedex.android.client.broadcaster.states;

import android.os.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.client.RtmpConnectParameters;
import tv.velbedex.android.client.broadcaster.BroadcasterControllerBackend;
import tv.velbedex.utils.hsm.HierarchicalState;

public class RecorderStartedState extends HierarchicalState
{
    private final static Logger logger = LoggerFactory.getLogger(RecorderStartedState.class);

    BroadcasterControllerBackend backend;

    public RecorderStartedState(BroadcasterControllerBackend hsm)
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
            case BroadcasterControllerBackend.MSG_BACKEND_PAUSE: {
                backend.transitionToState(backend.s_Uninitialized);
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_SET_AUDIO_MUTE: {
                // message.obj must be a Boolean, or the cast throws ClassCastException.
                backend.setAudioMute((Boolean) message.obj);
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_RTMP_CONNECT: {
                // rtmpConnect runs before the transition, so the connection is already being set
                // up when s_BroadcastStopped becomes active.
                backend.rtmpConnect((RtmpConnectParameters) message.obj);
                backend.transitionToState(backend.s_BroadcastStopped);
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_SWITCH_TO_NEXT_CAMERA: {
                // Consumed with no action, so a camera switch asked for in this state is dropped
                // rather than passed up.
                retVal = true;
                break;
            }
            case BroadcasterControllerBackend.MSG_BACKEND_SET_FLASH_MODE: {
                // Same Boolean contract as the audio mute message.
                backend.setFlashMode((Boolean) message.obj);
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
        logger.debug("RecorderStartedState exit()");
        // Releases the recorder on every exit, including the pause path back to s_Uninitialized.
        backend.releaseRecorder();
    }
}
