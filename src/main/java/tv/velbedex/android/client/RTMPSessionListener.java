/*
 * Defines the callbacks through which RTMPSession reports connection, recording, poll and viewer
 * events, plus an adapter whose methods all do nothing. RTMPSession holds registered listeners
 * only through a WeakHashMap, so a listener with no other strong reference can stop receiving
 * calls. Most callbacks are posted to a main-looper handler and arrive on the UI thread;
 * onSessionOrChannelError is instead called directly on whatever thread reports it.
 */
package tv.velbedex.android.client;

public interface RTMPSessionListener {
    void onAllViewerCountChanged(boolean isHlsM, int viewerCount);

    void onChannelInfoChanged();

    /**
     * The event is looked up by index in RTMPEvent.values(); an index outside that range, such as
     * -1, arrives as RTMPEvent.Unknown, and the session starts a soft reconnect right after
     * posting it.
     */
    void onConnectionError(RTMPEvent event);

    void onConnectionSuccess();

    /**
     * A ratio above 0.6, for example 0.7, makes the session start a reconnect before posting this,
     * so listeners get onReconnecting first and this call after it.
     */
    void onFrameDropInfo(int framedrop, int totalFrames, float ratio);

    void onNewServer(String serverUrl);

    void onPollResult(int yes, int no, int total);

    void onQueueLengthWarning(int queueState);

    void onReconnectFailed();

    /**
     * The flag is what the connection handler reports as a hard reconnect after the request, not
     * necessarily the value asked for.
     */
    void onReconnecting(boolean hardReconnect);

    void onRecordContinued();

    void onRecordDropped();

    void onRecordError();

    void onRecordLimitExceeded();

    void onRecordReady();

    void onRecordSaved(String mediaUrl);

    void onRecordSplit();

    void onRecordStarted(String mediaUrl);

    void onRecordTimerWarning(int timeLeft);

    void onSessionOrChannelError();

    void onStreamDeleted();

    void onStreamError();

    void onStreamIdChanged(long streamId);

    void onStreamPublished();

    void onTaglineChanged(String tagLine);

    void onViewerCountChanged(boolean isHlsM, int viewerCount);

    /**
     * Subclass this and override only the needed callbacks; every method here is empty.
     */
    class RTMPSessionListenerAdapter implements RTMPSessionListener {

        @Override
        public void onAllViewerCountChanged(boolean isHlsM, int viewerCount) {
        }

        @Override
        public void onChannelInfoChanged() {
        }

        @Override
        public void onConnectionError(RTMPEvent event) {
        }

        @Override
        public void onConnectionSuccess() {
        }

        @Override
        public void onFrameDropInfo(int framedrop, int totalFrames, float ratio) {
        }

        @Override
        public void onNewServer(String serverUrl) {
        }

        @Override
        public void onPollResult(int yes, int no, int total) {
        }

        @Override
        public void onQueueLengthWarning(int queueState) {
        }

        @Override
        public void onReconnectFailed() {
        }

        @Override
        public void onReconnecting(boolean hardReconnect) {
        }

        @Override
        public void onRecordContinued() {
        }

        @Override
        public void onRecordDropped() {
        }

        @Override
        public void onRecordError() {
        }

        @Override
        public void onRecordLimitExceeded() {
        }

        @Override
        public void onRecordReady() {
        }

        @Override
        public void onRecordSaved(String mediaUrl) {
        }

        @Override
        public void onRecordSplit() {
        }

        @Override
        public void onRecordStarted(String mediaUrl) {
        }

        @Override
        public void onRecordTimerWarning(int timeLeft) {
        }

        @Override
        public void onStreamDeleted() {
        }

        @Override
        public void onStreamError() {
        }

        @Override
        public void onStreamPublished() {
        }

        @Override
        public void onTaglineChanged(String tagLine) {
        }

        @Override
        public void onViewerCountChanged(boolean isHlsM, int viewerCount) {
        }

        @Override
        public void onSessionOrChannelError() {
        }

        @Override
        public void onStreamIdChanged(long streamId) {
        }
    }
}
