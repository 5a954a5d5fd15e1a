/*
 * Callbacks a broadcaster gets to restart or stop recording and to learn of connection status
 * changes.
 */
package tv.velbedex.android.client;

public interface BroadcasterStartStopInterface {

	void restartMediaRecorder();

	void stopRecorder();

	void connectionStatusChanged(RTMPConnectionHandler.RTMPConnectionStatus state);
}
