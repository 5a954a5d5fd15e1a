package tv.velbedex.velbedex.eventscreen;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.HashMap;

import tv.velbedex.utils.image.ImageRequester;

/**
 * Binds an ImageView to an URL, then loads the image in the background,
 * and removes the bind.
 */
public final class UrlToImageViewLoader {

	final HashMap<String, ImageView> requests = new HashMap<String, ImageView>();
	private final ImageRequester imageLoader = new ImageRequester(this) {
		@Override
		public void onImageLoaded(final String url, final Bitmap image) {
			synchronized (requests) {
				setImage(url, requests.get(url), image);
			}
		}
	};

	/**
	 * Loads an image in the background for the specified URL
	 * Image will be assigned to the specified ImageView.
	 * @param url URL for the image
	 * @param imageView Image is assigned to this ImageView
	 */
	public final void load(String url, ImageView imageView) {
		synchronized (requests) {
			requests.put(url, imageView);
		}
		Bitmap img = imageLoader.getImage(url);
		if (img != null) {
			setImage(url, imageView, img);
		}
	}
	
	
	// puts the image into the ImageView
	final void setImage(final String url, final ImageView view, final Bitmap image) {
		synchronized (requests) {
			requests.remove(url);
		}

		if (view != null && image != null) {
			final ImageView imageView = view;
			view.post(new Runnable() {
				@Override
				public void run() {
					imageView.setImageBitmap(image);
					imageView.setBackgroundDrawable(null);
				}
			});
			

		}
	}

	/**
	 * Removes all references to ImageViews
	 */
	public final void clear() {
		synchronized (requests) {
			requests.clear();
		}
		imageLoader.removeAllRequests();
	}
	
}
