/*
 * Gives one client a fixed PreviewManager listener that forwards finished bitmaps to
 * onImageLoaded, which subclasses override; every load and cancellation is keyed by that listener.
 */
package tv.velbedex.utils.image;

import android.graphics.Bitmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageRequester {
	private static final Logger logger = LoggerFactory.getLogger(ImageRequester.class);

	private final PreviewManager.Listener listener = new PreviewManager.Listener() {
		@Override
		public void onBitmapReady(String url, Bitmap bitmap) {
			ImageRequester.this.onImageLoaded(url, bitmap);
		}
	};
	
	private String ownerStr;
	
	public ImageRequester(final Object owner) {
		ownerStr = owner.toString();
	}
	
	/**
	 * Removing this listener from the manager's set resumes fetching once the set is empty; pause
	 * below adds it, which pauses fetching.
	 */
	public final void resume () {
		PreviewManager.removeListener(listener);
	}
	
	public final void pause () {
		PreviewManager.addListener(listener);
	}
	
	public final Bitmap getImage(final String url) {
		return PreviewManager.load(url, listener);
	}
	
	public final void removeRequest(final String url) {
		PreviewManager.cancelRequest(url, listener);
	}

	public final void removeAllRequests() {
		PreviewManager.removeAllRequests(listener);
	}
	
	public void onImageLoaded(String url, Bitmap bitmap) { }


}
