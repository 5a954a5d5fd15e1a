package tv.velbedex.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.InputStream;

public class AndroidUtils {

	private static final ThreadLocal<Hasher> localHasher = new ThreadLocal<Hasher>() {
		
		@Override
		protected final Hasher initialValue() {
			return createHasher();
		}

		protected final Hasher createHasher() {
			return new Hasher();
		}
		
	};
	
	private AndroidUtils() { }
	
	public static String hash(String input) {
		final Hasher hasher = localHasher.get();
		hasher.reset();
		char[] toHash = input.toCharArray();
		hasher.update(toHash, toHash.length);
		hasher.finish();
		return hasher.getHash().toString();
	}
	
	/**
	 * Opens a URL in browser.
	 * A URL without a scheme gets the standard HTTP prefix.
	 * 
	 * @param url The URL to open
	 * @param context Used to start the intent
	 */
	public static void openUrl(Context context, String url) {
		final Uri parsedUrl = Uri.parse(url);
		final String httpUrl = (parsedUrl.getScheme() != null ? parsedUrl.getScheme() : "http") + ":" + parsedUrl.getEncodedSchemeSpecificPart();
		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(httpUrl));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	

	public static String readAll(final InputStream inputStream) {
		final java.util.Scanner s = new java.util.Scanner(inputStream, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

}
