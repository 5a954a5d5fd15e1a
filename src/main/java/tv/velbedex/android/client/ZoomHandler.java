/*
 * Zoom control whose methods report whether a request was handled; NoOpZoomHandler always returns
 * false and is the fallback when a camera offers none.
 */
package tv.velbedex.android.client;

public interface ZoomHandler {
	public static class NoOpZoomHandler implements ZoomHandler {
		@Override public boolean startZoomIn() { return false; }
		@Override public boolean startZoomOut() { return false; }
		@Override public boolean stopZoom() { return false; }
	}
	boolean startZoomIn();
	boolean startZoomOut();
	boolean stopZoom();
}
