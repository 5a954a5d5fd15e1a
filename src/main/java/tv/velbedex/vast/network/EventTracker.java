/*
 * Fires VAST tracking pings for one parsed ad. Each public call picks a set of URLs: the
 * impressions, the first linear ad's tracking URLs for a named event, or its click trackings.
 * callTrackingUrls then submits one GET per URL to a cached pool of daemon threads, so calls
 * return at once and pings run concurrently in no fixed order. Failures are only logged, never
 * reported back to the caller.
 */
package tv.velbedex.vast.network;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;
import quince.concurrent.ThreadFactoryBuilder;

import tv.velbedex.vast.data.LinearAd;
import tv.velbedex.vast.data.VastData;

public class EventTracker
{
	private static final Logger logger = LoggerFactory.getLogger(EventTracker.class);

	private final VastData vast;
	/**
	 * Daemon threads do not keep the JVM alive, so pings still pending at exit may never be sent.
	 */
	private final Executor executor = Executors.newCachedThreadPool(
			new ThreadFactoryBuilder().setDaemon(true).build());

	public EventTracker(VastData vast)
	{
		this.vast = Preconditions.checkNotNull(vast);
	}

	public void callImpressions()
	{
		callTrackingUrls(vast.impressions);
	}

	public void callVideoStart()
	{
		callTrackingUrls(getAd().tracking.getTrackingUrls("start"));
	}

	public void callVideoFirstQ()
	{
		callTrackingUrls(getAd().tracking.getTrackingUrls("firstQuartile"));
	}

	public void callVideoMidpoint()
	{
		callTrackingUrls(getAd().tracking.getTrackingUrls("midpoint"));
	}

	public void callVideoThirdQ()
	{
		callTrackingUrls(getAd().tracking.getTrackingUrls("thirdQuartile"));
	}

	public void callVideoEnd()
	{
		callTrackingUrls(getAd().tracking.getTrackingUrls("complete"));
	}

	public void callVideoOnClickTracking()
	{
		callTrackingUrls(getAd().videoClicks.clickTrackings);
	}

	/**
	 * Only the first linear ad is tracked; with no linear ads, get(0) throws
	 * IndexOutOfBoundsException on the caller's thread.
	 */
	private LinearAd getAd()
	{
		return vast.linearAds.get(0);
	}

	private void callTrackingUrls(List<String> urls)
	{
		for (final String url : urls) {
			executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					httpCallback(url);
				}
			});
		}
	}

	private boolean httpCallback(String url)
	{
		boolean result;
		try {
			OkHttpClient client = new OkHttpClient();
			Request request = new Request.Builder().url(new URL(url)).build();
			Response response = client.newCall(request).execute();
			result = response.isSuccessful();
			response.close();
		} catch (IOException | IllegalStateException e) {
			// A malformed URL fails in new URL as MalformedURLException, an IOException, so it is
			// logged here instead of escaping the pool thread.
			logger.warn("Error calling URL:" + url, e);
			result = false;
		}
		return result;
	}
}
