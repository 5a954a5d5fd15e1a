/*
 * Callbacks through which BroadcasterImpl reports camera setup, broadcast start and stop, RTMP
 * connection state, and record outcomes to its host.
 */
package velbedex.bc;

import android.util.Pair;

import java.util.List;

public interface BroadcasterListener {

    class CameraFeatures {
        public final boolean flashLight;
        public final boolean cameraSwitch;
        public final boolean hdVideo;

        /**
         * Argument order differs from field order: hdVideo comes first, as BroadcasterImpl passes
         * it.
         */
        CameraFeatures(boolean hdVideo, boolean flashLight, boolean cameraSwitch) {
            this.hdVideo = hdVideo;
            this.flashLight = flashLight;
            this.cameraSwitch = cameraSwitch;
        }
    }

    enum RecordError {
        /**
         * ShortVideo is sent for a record error that arrives after a stop shorter than five
         * seconds; any other record error is Other.
         */
        ShortVideo, Other
    }

    void onRecorderCreated(CameraFeatures features);

    void onBroadcastStarted(List<Pair<Integer, Integer>> previewSizes);

    /**
     * recordDeleted is true only when the recording qualified to be saved but the stop asked not
     * to save it; the time is measured from the broadcast start timestamp.
     */
    void onBroadcastStopped(boolean recordDeleted, long broadcastTimeMs);

    void onRecorderDestroyed();

    void onRecordSaved();

    void onRecordError(RecordError e);

    void onConnected();

    void onRecordReady(String recordId, String hls);

    void onRecordDropped();

    void onRecordTimerWarning(int secondsRemaining);

    void onRecordLimitExceeded();

    void onFlashSwitched(boolean isOn);

    void onSessionOrChannelError();

    void onViewerCountChanged(boolean enabled, int viewerCount);

    void onStreamPublished();

    void onFrameDropInfo(int dropCount, int frameCount, float dropPercent);

    void onReconnecting(boolean reconnecting);

    void onPreviewSettingFailed();
}
