package tv.velbedex.velbedex.eventscreen;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import tv.velbedex.utils.image.ImageRequester;

/**
 * Binds an ImageView to an URL, then loads the image in the background,
 * and removes the bind.
 */
public final class UrlToImageViewLoader {

	/** Each URL maps to every view that waits for its image. */
	final HashMap<String, Set<ImageView>> requests = new HashMap<String, Set<ImageView>>();
	private final ImageRequester imageLoader = new ImageRequester(this) {
		@Override
		public void onImageLoaded(final String url, final Bitmap image) {
			synchronized (requests) {
				Set<ImageView> views = requests.get(url);
				if (views != null) {
					for (ImageView view : views) {
						setImage(url, view, image);
					}
				}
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
			if (!requests.containsKey(url)) {
				requests.put(url, new HashSet<ImageView>());
			}
			requests.get(url).add(imageView);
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
