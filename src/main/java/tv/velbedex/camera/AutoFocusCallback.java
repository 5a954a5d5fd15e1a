/*
 * Receives the result of an autofocus pass, without the Android camera object.
 */
package tv.velbedex.camera;

public interface AutoFocusCallback {
	public void onAutoFocus(boolean success);
}
