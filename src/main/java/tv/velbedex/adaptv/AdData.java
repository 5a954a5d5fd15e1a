/*
 * Gathers VAST ad data for one ad by downloading XML through AdXmlDownloader, following wrapper
 * URIs up to a depth limit, and lets a caller pick an mp4 video, download it and fire the tracking
 * URLs. Download results arrive asynchronously in the two listener inner classes, which turn them
 * into DataStatus events for the AdDataChangedListener given to the constructor. The vast field is
 * the shared state: updateVAST merges parsed results into it, clearData replaces it, and the
 * tracking methods and getBestVideo read it. Tracking requests run on a pool of four threads, and
 * each result goes to the FutureCallback passed in.
 */
package tv.velbedex.adaptv;

import static tv.velbedex.adaptv.ALogConfig.LOG_CALLBACKS;
import static tv.velbedex.adaptv.ALogConfig.LOG_DATA;
import static tv.velbedex.adaptv.ALogConfig.LOG_VAST_PARSER;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import tv.velbedex.adaptv.DownloaderBase.AdDownloaderListener;
import tv.velbedex.adaptv.DownloaderBase.DownloadStatus;
import tv.velbedex.adaptv.VASTParserResult.VideoInfo;

/**
 * Class to collect, cache, update Ad related data 
 *
 * ADAPTV project
 */
public class AdData {
	
    /**
     * XML_READY follows a finished XML chain, VIDEO_DOWNLOADED a finished video download, and
     * ERROR either failure, together with a description.
     */
    public static enum DataStatus { EMPTY, XML_READY, VIDEO_DOWNLOADED, ERROR }
    public static interface AdDataChangedListener { void dataStatusChanged(DataStatus status, String description); }
    private AdDataChangedListener listener; 

    /* Callbacks pool */
    ListeningExecutorService callbackPool;
    /**
     * Attached to every tracking future with a direct executor, so it runs on the pool thread that
     * completed the request.
     */
    FutureCallback<AdCallbackResult> callbackListener;

    /* Downloaders */
	static final int MAX_RETRY_COUNT = 1;
	/**
	 * Applies only to opening the connection, not to reading the response.
	 */
	private static final int CONNECTION_TIMEOUT_MILLISECS = 7000;
	AdVideoDownloader videoDownloader;
	VideoDownloadStatusListener videoDownloadStatusListener;
	AdXmlDownloader xmlDownloader;
	XmlDownloadStatusListener xmlDownloadStatusListener;
	
	/* Cached result of findBestVideo, reset whenever the ad data changes. */
	private URL bestVideo = null;

	/* Ad data */
	private VASTParserResult vast = new VASTParserResult.Builder().build();
	
    public String videoPath;
    ListenableFuture<AdCallbackResult> future;
    
    /**
     * Number of wrapper hops followed so far; clearData sets it back to zero.
     */
    private int wrappedLevel;	
    private final String baseUri;
    private static final int MAX_WRAPPED_LEVEL = 5;

	/**
	 * baseUri is kept so that prefetchXML(true) can rebuild the XML downloader for the first
	 * document of a fresh chain.
	 */
	public AdData(String baseUri, AdDataChangedListener listener, FutureCallback<AdCallbackResult> callback)
    {
		ALog.d(LOG_DATA, "AdData create");
		
		videoDownloadStatusListener = new VideoDownloadStatusListener();
		videoDownloader = new AdVideoDownloader(videoDownloadStatusListener);
		
		xmlDownloadStatusListener = new XmlDownloadStatusListener();
		this.baseUri = baseUri;
		xmlDownloader = new AdXmlDownloader(xmlDownloadStatusListener, baseUri);
		
		this.listener = listener; 
		callbackPool = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(4));
		callbackListener = callback;
    }
	
	/**
	 * Start the XML download, optionally clearing previously collected data first.
	 */
	public void prefetchXML() { prefetchXML(true); } 
	/**
	 * With true, stops the current download, starts over from baseUri and drops collected data;
	 * with false, it keeps both the data and the current downloader, which is how the wrapper step
	 * starts the downloader it just created. If a download is already STARTED, a repeated call
	 * does nothing.
	 */
	public void prefetchXML(boolean emptyExistingData)
	{
		ALog.i(LOG_DATA, "prefetchXML...");
		if (emptyExistingData) {
			xmlDownloader.stop();
			xmlDownloader = new AdXmlDownloader(xmlDownloadStatusListener, baseUri);
			clearData();
		}
		if (xmlDownloader.getDownloadStatus() != DownloadStatus.STARTED) 
			xmlDownloader.startDownload(this);
	}
	
	public void prefetchVideo(File cacheDir)
	{
		ALog.i(LOG_DATA, "prefetchVideo...");
		videoDownloader.startDownload(this, cacheDir);
	}
	
	/**
	 * Update ad data.
	 * @param vastParsed - parsed data
	 */
	public void updateVAST(VASTParserResult vastParsed) 
	{ 
		vast.update(vastParsed);
        // Merged data may hold different video entries, so the cached choice must be recomputed.
        bestVideo = null; // reset to null, to be recalculated when accessed.
	}
	
	private void clearData()
	{
		vast = new VASTParserResult.Builder().build();
		wrappedLevel = 0;
		bestVideo = null;
		// Also clears the video downloader's cache, so a later prefetchVideo does not reuse a file
		// from the previous ad.
		videoDownloader.clearCache();
	}

	/**  
	 * Media play related methods, firing the tracking callbacks for each event.  
	 */
	public void callVideoStart() 
		{ for (URL callbackUri : vast.startCallbacks) { ListenableFuture<AdCallbackResult> future = callbackPool.submit(new CallbackRunnable(callbackUri)); Futures.addCallback(future, callbackListener, MoreExecutors.directExecutor()); } }
	/**
	 * Each tracking method, callVideoStart included, submits one request per URL in its event list
	 * and returns at once; an empty list fires nothing.
	 */
	public void callVideoFirstQ()
		{ for (URL callbackUri : vast.firstQuartileCallbacks) { ListenableFuture<AdCallbackResult> future = callbackPool.submit(new CallbackRunnable(callbackUri)); Futures.addCallback(future, callbackListener, MoreExecutors.directExecutor()); } }
	public void callVideoMidpoint() 
		{ for (URL callbackUri : vast.midpointCallbacks) { ListenableFuture<AdCallbackResult> future = callbackPool.submit(new CallbackRunnable(callbackUri)); Futures.addCallback(future, callbackListener, MoreExecutors.directExecutor()); } }
	public void callVideoThirdQ() 
		{ for (URL callbackUri : vast.thirdQuartileCallbacks) { ListenableFuture<AdCallbackResult> future = callbackPool.submit(new CallbackRunnable(callbackUri)); Futures.addCallback(future, callbackListener, MoreExecutors.directExecutor()); } }
	public void callVideoEnd() 
		{ for (URL callbackUri : vast.completeCallbacks) {	ListenableFuture<AdCallbackResult> future = callbackPool.submit(new CallbackRunnable(callbackUri)); Futures.addCallback(future, callbackListener, MoreExecutors.directExecutor()); } }
	public void callVideoOnClickTracking() 
		{ for (URL callbackUri : vast.videoClickTrackingCallbacks) { ListenableFuture<AdCallbackResult> future = callbackPool.submit(new CallbackRunnable(callbackUri)); Futures.addCallback(future, callbackListener, MoreExecutors.directExecutor()); } }
	public void callImpressions() 
		{ for (URL callbackUri : vast.impressions) { ListenableFuture<AdCallbackResult> future = callbackPool.submit(new CallbackRunnable(callbackUri)); Futures.addCallback(future, callbackListener, MoreExecutors.directExecutor()); } }

	/**
	 * Only the first click-through URL is used; null when none was parsed.
	 */
	public URL getVideoOnClick() { return (vast.videoClickCallbacks.isEmpty()) ? null : vast.videoClickCallbacks.get(0); }
	
    /** 
     * Return the mp4 video whose resolution is closest to the target resolution.
     * The result is cached until the ad data changes.
     * @return video url, or null if none found.
     */
    public URL getBestVideo()
    {
    	// If the list is non-empty but has no mp4 entry, findBestVideo returns null, so the search
    	// runs again on every call.
    	if (bestVideo == null && vast.videos.isEmpty() == false) {
    		bestVideo = findBestVideo(vast.videos); 
    	}
    	return bestVideo;
    }
    
    /**
     * 640 * 480 = 307200 pixels.
     */
    private static final int TARGET_AD_VIDEO_RESOLUTION = 640 * 480;
    /**
     * Picks the mp4 whose pixel count is closest to the target. Example: 320x240 (76800, off by
     * 230400) beats 1280x720 (921600, off by 614400). The first mp4 is always taken, and since the
     * comparison is strict, ties keep the earlier entry.
     */
    public static URL findBestVideo(List<VideoInfo> videos)
    {
    	URL bestVideo = null;
    	int bestVideoResolution = 0;
    	for (VASTParserResult.VideoInfo videoData : videos) {
    		if (videoData.attrs.type.equals("video/mp4")) {
    			int currentResWithErr = videoData.attrs.width * videoData.attrs.height;
    			if (bestVideo == null || 
	   	    			Math.abs(TARGET_AD_VIDEO_RESOLUTION - bestVideoResolution) > Math.abs(TARGET_AD_VIDEO_RESOLUTION - currentResWithErr)) {
    				bestVideo = videoData.videoUrl;
	   				bestVideoResolution = videoData.attrs.width * videoData.attrs.height;
	   				ALog.d(LOG_VAST_PARSER, "Best video is: %s", bestVideo);
	   			}
	   		}
    	}
    	return bestVideo;
    }
    
	/** 
	 * (ASYNC) Download XML listener. 
	 */	
	private class XmlDownloadStatusListener implements AdDownloaderListener {
		@Override
		public void downloadStatusChanged(DownloadStatus status, String description) {
			ALog.d(LOG_DATA, "xmlData: " + status.toString());
			switch (status) {
			case FINISHED:
				// A wrapper document names another VAST URI; it is followed instead of reporting
				// readiness.
				if (vast.wrappedUri != null) {
					// Levels 0 to 5 are each allowed one more hop, so up to six wrappers are
					// followed before the chain is rejected.
					if (wrappedLevel <= MAX_WRAPPED_LEVEL) {
						++wrappedLevel;
						long currentMilis = System.currentTimeMillis();
						Random rnd = new Random(currentMilis);
						// The cache breaker is the last three digits of the current time in
						// milliseconds followed by a random number; time ...123 with random 4567
						// gives "1234567".
						String cacheBreaker = currentMilis + "";
						cacheBreaker = cacheBreaker.substring(cacheBreaker.length() - 3);
						cacheBreaker = cacheBreaker + rnd.nextInt(MAX_VALUE_FOR_CID);
						String wrappedTagUri = vast.wrappedUri.replace("[CACHE_BREAKER]", cacheBreaker);
						// A fresh listener is created and also stored in the field, so later
						// prefetchXML(true) calls reuse it.
						xmlDownloader = new AdXmlDownloader(
								xmlDownloadStatusListener = new XmlDownloadStatusListener(),
								wrappedTagUri);
						// Cleared before the next download, so that a finish without a new wrapper
						// moves on to the video check below.
						vast.wrappedUri = null;		
						// The new downloader has not started yet, so this call starts it while
						// keeping the data merged so far.
						prefetchXML(false);
						break;
					} else {
						listener.dataStatusChanged(DataStatus.ERROR, "Max wrapped level reached");
						break;
					}
				}
				// Any non-null list, even an empty one, counts as ready here.
				if (vast.videos != null) {
					listener.dataStatusChanged(DataStatus.XML_READY, "");
				} else {
					listener.dataStatusChanged(DataStatus.ERROR, "Could not collect valid video url");
				}
				break;
			case ERROR:
				listener.dataStatusChanged(DataStatus.ERROR, description);
				break;
			}
		}			
	}

	/**
	 * Upper bound for nextInt, so the random part is in 0 to 999998.
	 */
	private static final int MAX_VALUE_FOR_CID = 999999;

	/** (ASYNC) Download Video listener */

	private class VideoDownloadStatusListener implements AdDownloaderListener {
		@Override
		public void downloadStatusChanged(DownloadStatus status, String description) {
			ALog.d(LOG_DATA, "videoData: " + status.toString());
			switch (status) {
			// Statuses other than FINISHED and ERROR are only logged.
			case FINISHED:
				listener.dataStatusChanged(DataStatus.VIDEO_DOWNLOADED, ""); break;
			case ERROR:
				listener.dataStatusChanged(DataStatus.ERROR, description); break;
			}
		}	
	}

/**
 * Async callback running 
 */
	private class CallbackRunnable implements Callable<AdCallbackResult> 
	{
		URL callbackUrl;
		
		public CallbackRunnable(URL callbackUri)
		{
			callbackUrl = callbackUri;
		}

		/**
		 * Tries calling the callback up to MAX_RETRY_COUNT times.
		 * If the callback succeeds, returns immediately.
		 * If max retry reached, returns an error result.
		 * @return Success or failure of callback method
		 */	
		public AdCallbackResult call() 
		{
			ALog.v(LOG_CALLBACKS, "Running callback: " + callbackUrl);
			// With MAX_RETRY_COUNT at 1, the URL is requested exactly once.
			for (int count=0; count < MAX_RETRY_COUNT; ++count) {
				if (httpCall(callbackUrl)) {
					return new AdCallbackResult(AdCallbackResult.AdErrorCode.None, callbackUrl.toString());
				}
			}
			ALog.e(LOG_DATA, "Maximum retry count reached, without valid response");
			return new AdCallbackResult(AdCallbackResult.AdErrorCode.ErrorGettingHttpCallback, "Maximum retry count reached, without valid response (" + callbackUrl.toString() + ")");
		}
		
		/**
		 * Requests the url; true only if it answered with a 2xx status.
		 */
		private boolean httpCall(URL callbackUrl) {
			ALog.v(LOG_CALLBACKS, "Running callback: HRT " + callbackUrl.toString());
			try {
				URL url = new URL(callbackUrl.toString());
				HttpURLConnection huc = (HttpURLConnection) url.openConnection();
			    // HttpURLConnection follows redirects only within the same protocol.
			    huc.setInstanceFollowRedirects(true);
				try {
					huc.setConnectTimeout(CONNECTION_TIMEOUT_MILLISECS);
					// Reading the status code is what actually sends the request.
					int statusCode = huc.getResponseCode();
					if(statusCode < 200 || statusCode >= 300) {
						ALog.e(LOG_DATA, "Illegal status code " + statusCode + ". call() returning with success=false.");
						return false;
					}
					ALog.d(LOG_DATA, "Status code OK: %d", statusCode);
				} catch (IOException e) {
					ALog.e(LOG_DATA, "IOException: " + callbackUrl);
					return false;
				} catch (IllegalArgumentException e) {
					ALog.e(LOG_DATA, "illegal argument exception: " + callbackUrl);
					return false;
				} finally {
					// Runs on every path, including the early returns above.
					huc.disconnect();
				}
			} catch (MalformedURLException e) {
				ALog.e(LOG_DATA, "MalformedURLException: " + callbackUrl);
				return false;
			} catch (IOException e) {
				ALog.e(LOG_DATA, "IOException: " + callbackUrl);
				return false;
			}
			// Reached only after a 2xx status code.
			return true;
		}
	}
}
