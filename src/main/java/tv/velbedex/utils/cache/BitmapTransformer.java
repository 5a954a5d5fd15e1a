/*
 * Decodes the input stream of a LoaderManager request into a Bitmap, returning null when decoding
 * fails or runs out of memory.
 */
package tv.velbedex.utils.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class BitmapTransformer implements LoaderManager.Transformer<InputStream, Bitmap> {
	private static final Logger logger = LoggerFactory.getLogger(BitmapTransformer.class);
	
	@Override
	public Bitmap transform(LoaderManager.Request request, InputStream in) {
		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (OutOfMemoryError e) {
			logger.warn("OutOfMemory when trying to decode stream for {}", request.url);
		}
		
		return bitmap;
	}

}
