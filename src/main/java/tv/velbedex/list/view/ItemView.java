/*
 * Base for a list row that shows data of type T with an asynchronously loaded thumbnail. setData
 * compares the old and new thumbnail URLs, cancels the outdated request, shows any image the
 * loader already has, then calls updateData before storing the new data. Loaded images return
 * through imageLoader and are posted to the handler. They are applied only if the row still shows
 * the same URL, and replacePreview skips updates that would not change anything.
 */
package tv.velbedex.list.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import quince.Objects;

import tv.velbedex.velbedex.R;
import tv.velbedex.utils.image.ImageRequester;

public abstract class ItemView<T> extends FrameLayout {

	protected T data;
	protected Bitmap bitmap;
	protected ImageView thumbnail;

	/**
	 * The result is posted through handler, which onFinishInflate creates, so the URL check and
	 * view update run on the thread that inflated the view. A reply for a row that has since been
	 * bound to other data is dropped.
	 */
	protected final ImageRequester imageLoader = new ImageRequester(this) {
		@Override
		public void onImageLoaded (final String url, final Bitmap bitmap) {
			// If the key of this view has changed, we don't need to replace thumbnail
			handler.post(new Runnable() {

				@Override
				public void run() {

					if (data != null && url.equals(getThumbnailUrl(data))) {
						replacePreview(bitmap);
					}
				}
			});
		}
	};

	protected final Context appContext;

	private Handler handler;

	public ItemView (Context context) {
		super (context);
		appContext = context.getApplicationContext();
	}

	public ItemView (Context context, AttributeSet attrs) {
		super (context, attrs);
		appContext = context.getApplicationContext();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		thumbnail = (ImageView) findViewById(R.id.thumbnail);
		handler = new Handler();
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		String thumbnailUrl = getThumbnailUrl(data);
		boolean hasNewUrl = false;

		// If the key of this view has changed, we need to cancel the request, replace thumbnail
		if (this.data != null) {
			String previousUrl = getThumbnailUrl(this.data);
			if (!Objects.equal(previousUrl, thumbnailUrl)) {
				imageLoader.removeRequest(previousUrl);
				hasNewUrl = true;
			}
		}

		// If the loader returns a bitmap for this URL, it is shown at once. Otherwise the old
		// picture is cleared only when the URL changed, so rebinding the same data keeps the
		// current image.
		Bitmap thumbnail = imageLoader.getImage(thumbnailUrl);
		if (thumbnail != null) {
			replacePreview(thumbnail);
		}
		else if (hasNewUrl) {
			replacePreview(null);
		}

		// updateData receives the previous data, which is null on the first bind, before the field
		// is replaced.
		updateData(this.data, data);

		this.data = data;
	}

	/**
	 * 
	 * @return nullable
	 */
	public final ImageView getThumbnail() {
		return thumbnail;
	}
	
	protected void replacePreview(Bitmap bitmap) {
		// This is a reference comparison, so passing the same bitmap object, or null twice, skips
		// setPreview.
		if (bitmap == this.bitmap) {
			return;
		}
		
		this.bitmap = bitmap;
		setPreview(bitmap);
	}

	public String getThumbnailUrl() {
		return getThumbnailUrl(data);
	}

	protected abstract void setPreview (Bitmap bitmap);

	protected abstract void updateData(T oldData, T newData);

	protected abstract String getThumbnailUrl(T data);
	
}
