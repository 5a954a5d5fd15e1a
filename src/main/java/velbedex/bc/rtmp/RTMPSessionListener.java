/*
 * Callbacks a session reports to its owner: connection and publish results, reconnect state, frame
 * drops, the steps of a recording, viewer counts and session or channel errors.
 */
package velbedex.bc.rtmp;

public interface RTMPSessionListener {

    void onConnectionSuccess();

    void onStreamPublished(boolean reconnection);

    void onReconnecting(boolean softReconnect, boolean hardReconnect);

    void onFrameDropInfo(int video, int audio, float drop_factor);

    void onRecordStarted(String fileName);

    void onRecordSaved(String fileName);

    void onRecordError();

    void onRecordDropped();

    void onRecordTimerWarning(int remainingSeconds);

    void onRecordLimitExceeded();

    void onRecordReady(String url, String fileName);

    void onViewerCountChanged(boolean broadcasting, int viewerCount);

    void onSessionOrChannelError();
}
