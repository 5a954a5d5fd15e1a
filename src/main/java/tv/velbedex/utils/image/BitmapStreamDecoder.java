/*
 * Decodes a fetched stream into a Bitmap for ImageFetcher and turns an OutOfMemoryError into a
 * logged null result; BitmapFactory also returns null for data it cannot decode, and ImageFetcher
 * then drops the url's cache entry.
 */
package tv.velbedex.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.utils.image.ImageFetcher.Decoder;
import tv.velbedex.utils.image.ImageFetcher.ImageRequest;

final class BitmapStreamDecoder implements Decoder<InputStream, Bitmap> {
	private static final Logger logger = LoggerFactory.getLogger(BitmapStreamDecoder.class);

	@Override
	public final Bitmap decode(ImageRequest request, InputStream stream) {
		Bitmap result = null;
		
		try {
			result = BitmapFactory.decodeStream(stream);
		} catch (OutOfMemoryError e) {
			// this should not occur normally..
			logger.warn("OutOfMemory when trying to decode stream for {}", request.url);
		}
		
		return result;
	}
}
