/*
 * Gives each owner a handle onto the static PreviewManager. Every call passes the same listener
 * instance, so PreviewManager can tell this client's requests apart, and finished previews arrive
 * through onImageLoaded for subclasses to override.
 */
package tv.velbedex.utils.cache;

import android.graphics.Bitmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageLoaderClient {
	private static final Logger logger = LoggerFactory.getLogger(ImageLoaderClient.class);
	
	private String ownerStr;
	
	public ImageLoaderClient(Object owner) {
		// Only the owner's string form is kept, and only for trace logs. A null owner throws
		// NullPointerException here.
		this.ownerStr = owner.toString();
	}
	private final PreviewManager.PreviewListener listener = new PreviewManager.PreviewListener() {
		@Override
		public void onPreviewChanged(String url, Bitmap bitmap) {
			onImageLoaded(url, bitmap);
		}
	};

	public final void resume() {
		logger.trace("resume from {}", ownerStr);
		PreviewManager.resume(listener);
	}
	
	public final void pause() {
		logger.trace("pause from {}", ownerStr);
		PreviewManager.pause(listener);
	}
	
	public final Bitmap getImage(String url) {
		return PreviewManager.getPreview(url, listener);
	}
	
	public final void removeRequest(String url) {
		logger.trace("Remove request {} from {}", url, ownerStr);
		PreviewManager.removeRequest(url, listener);
	}
	
	public final void removeAllRequests() {
		logger.trace("Remove requests for listener {}", ownerStr);
		PreviewManager.removeRequests(listener);
	}

	/**
	 * This default does nothing; subclasses override it to react when a bitmap arrives.
	 */
	public void onImageLoaded(String url, Bitmap bitmap) {}
}
