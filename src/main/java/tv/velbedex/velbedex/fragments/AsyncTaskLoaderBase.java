package tv.velbedex.velbedex.fragments;

/**
 * Loader interface to provide for both android.content.Loader and android.support.v4.content.Loader for the same fragment class.
 */
public interface AsyncTaskLoaderBase<T> {
	/**
	 * Receives a finished result; FeaturedUpcomingLoaderBase calls it to hand back a cached list
	 * without reloading.
	 */
	public void deliverResult(T in);

	/**
	 * Starts a background load; FeaturedUpcomingLoaderBase calls it only while it holds no cached
	 * result.
	 */
	public void forceLoad();
}
