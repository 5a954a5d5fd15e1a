/*
 * Callbacks from a preview: a tap that asks for autofocus, and a drawing surface that is ready.
 */
package velbedex.bc.preview;

public interface PreviewListener {

	public void onAutoFocus();

	public void onSurfaceCreated(SurfaceAdapter sa);

}
