/*
 * Pairs a recorder with whether its camera can be switched, as two public mutable fields.
 */
package tv.velbedex.android.client;

public final class MediaRecorderParams {
	public AbstractMediaRecorder recorder;
	public boolean canSwitchCamera;
	public MediaRecorderParams(AbstractMediaRecorder recorder,
	boolean canSwitchCamera) {
		this.recorder = recorder;
		this.canSwitchCamera = canSwitchCamera;
	}
}
