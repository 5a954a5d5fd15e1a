/*
 * Keeps one lazily created PreviewManager that serves thumbnail bitmaps from an in-memory LRU
 * cache. On a miss it records the caller in a per-URL PreviewRequest and queues a load for
 * LoaderManager. When a load finishes, RequestProcessedListener caches the bitmap and notifies the
 * listeners still registered for that URL. A StandbyChecker on a single-thread executor drops the
 * memory cache and pauses loading after five idle seconds, and the next getPreview resumes it.
 * Static entry points take staticLock before instance.lock, and that order must be kept.
 */
package tv.velbedex.utils.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.google.common.base.Preconditions;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Assert;
import tv.velbedex.utils.FileSystemCache;

/**
 * Preview and request manager for caching thumbnails.
 * Main features: download thumb (url - channel) requests, cache thumbs into memory,
 * stand-by mode (unload bitmaps to save memory)
 */
public final class PreviewManager {
	public interface PreviewListener {
		void onPreviewChanged(String url, Bitmap bitmap);
	}
	
	private static final Logger logger = LoggerFactory.getLogger(PreviewManager.class);
	
	private static final int DOWNLOAD_POLICY_CACHE_ONLY = 1;
	private static final int DOWNLOAD_POLICY_CACHE_AND_SAVE = 2;
	
	private static final int STANDBY_CHECKER_INITIAL_DELAY_SECS = 5;
	private static final int STANDBY_CHECKER_DELAY_SECS = 5;
	
	private static final int STANDBY_TIMEOUT_MILLIS = 5000;

	private static final int MAX_BITMAP_SIZE_TO_STORE_IN_MEMCACHE = 100 * 1024;
	
	private static final int THREAD_COUNT = 2;
	private static final int CACHE_SIZE_SDCARD = 1000; /* thumbs */
	private static final int CACHE_SIZE_MEMORY = 40; /* thumbs */
	/**
	 * Becomes CACHE_AND_SAVE only when init finds a readable, writable thumbnail directory, and
	 * drops back to CACHE_ONLY when the file cache contents fail to load.
	 */
	static int downloadPolicy = DOWNLOAD_POLICY_CACHE_ONLY;
	static String cacheDir = null;
	private static final Object staticLock = new Object();
	/**
	 * Replaced only under staticLock; null until the first getPreview and again after stop.
	 */
	static PreviewManager instance = null;

	/**
	 * Guards requests, pauseRequests, lruCache and threadPool, and is taken after staticLock when
	 * both are needed.
	 */
	final Object lock = new Object();
	
	final ConcurrentLinkedQueue<LoaderManager.Request> requestQueue = new ConcurrentLinkedQueue<LoaderManager.Request>();
	/**
	 * One PreviewRequest per URL, so several callers asking for the same thumbnail share a single
	 * queued load.
	 */
	final HashMap<String /* url */, PreviewRequest> requests = new HashMap<String, PreviewRequest>();
	/**
	 * Values are unused; weak keys let a listener that is no longer referenced drop out of the
	 * pause set without calling resume.
	 */
	final WeakHashMap<PreviewListener, Void> pauseRequests = new WeakHashMap<PreviewListener, Void>(); // a set

	volatile long lastRequestTimestamp;
	  
	/**
	 * Null marks standby; inStandby tests exactly this.
	 */
	private LruCache<String, Bitmap> lruCache;
	/**
	 * Keeps the cache reachable through standby so resume can reuse it, unless memory pressure has
	 * cleared it.
	 */
	private SoftReference<LruCache<String, Bitmap>> lruCacheSoftRef;
	
	private final StandbyChecker standbyChecker = new StandbyChecker(); 
	
	/**
	 * Reads cacheDir when the instance is constructed, so init must run before the first
	 * getPreview for its directory to take effect.
	 */
	final FileSystemCache fsCache = new FileSystemCache(cacheDir, CACHE_SIZE_SDCARD);
	final LoaderManager<Bitmap> loader;
	ScheduledThreadPoolExecutor threadPool;

	public static void init(File externalFilesDir) {
		if(externalFilesDir != null) {
			File thumbnailDir = new File(externalFilesDir, "thumbnails");
			
			try {
				if (!thumbnailDir.exists()) {
					thumbnailDir.mkdirs();
				}
			
				if (thumbnailDir.isDirectory() && thumbnailDir.canWrite() && thumbnailDir.canRead()) {
					cacheDir = thumbnailDir.getAbsolutePath() + File.separator;
					downloadPolicy = DOWNLOAD_POLICY_CACHE_AND_SAVE;
				}
			} catch (SecurityException e) {
				logger.error("Cannot create cache dir for thumbnails.", e);
			}
		}
		
		// Used when no usable external directory was found; downloadPolicy then stays cache-only.
		if (cacheDir == null) {
			cacheDir = "/sdcard/.velbedex/thumbnails/";
		}
	}
	
	/**
	 * Fetch an image with all the async poo poo
	 */
	static Bitmap getPreview(String url, PreviewListener listener) {
		logger.trace("Preview requested for {} from {}", url, listener);
		
		// Returns the memory-cached bitmap or null; on null the listener is later told through
		// onPreviewChanged once the load succeeds. A null listener throws before any state
		// changes.
		Preconditions.checkNotNull(listener);
		
		if (url == null) {
			logger.warn("Request for null url from {}", listener);
			return null;
		}

		synchronized (staticLock) {
			/* ensures the singleton components are running */
			ensureRunning();
			
			synchronized (instance.lock) {
				// Checked again under instance.lock because the executor state may have changed
				// since ensureRunning.
				if (instance.inStandby()) {
					instance.resumeFromStandby();
				}
				// Refreshed on every request so StandbyChecker's idle timer restarts.
				instance.lastRequestTimestamp = System.currentTimeMillis();

				if(logger.isTraceEnabled()) {
					logger.trace("stats: idle for: {}, requestQueue: {}, requests: {}",
							(System.currentTimeMillis() - instance.lastRequestTimestamp), instance.requestQueue.size(), instance.requests.size());
				}

				// Standby has just been left above under instance.lock, so lruCache is not
				// null here.
				Bitmap image = instance.getFromMemCache(url);
				// Only misses register the listener; a hit returns without queuing anything.
				if (image == null) {
					instance.enqueueRequest(url, listener);
				}
				
				if(image != null) {
					logger.trace("Found in memcache!");
				}
				
				return image;
			}
		}
	}
	
	/**
	 * Loads preview from SD card cache.
	 */
	public static void loadPreviewFromSDCache(final String url, final PreviewListener listener) {
		// Each call decodes on a fresh thread, and the listener is called from that thread only
		// when decoding succeeds.
		if(url == null) {
			return;
		}
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Bitmap image = BitmapFactory.decodeFile(FileSystemCache.getFilename(cacheDir, url));
					if (image != null) {
						listener.onPreviewChanged(url, image);
					}
				} catch(OutOfMemoryError err) {
					logger.warn("OutOfMemory when trying to load channel {} thumbnail from SD cache.", url);
				}
			}
		}, "loadPreviewFromSDCache").start();
	}
	
	private PreviewManager() {
		// create memcache
		initMemCache();
		/*
		 * Set up the image loader.
		 */
		loader = new LoaderManager<Bitmap>(THREAD_COUNT, fsCache, requestQueue, new RequestProcessedListener(), new BitmapTransformer());
		
		// Loading the file cache runs on the executor so the constructor returns quickly; the same
		// executor later runs StandbyChecker.
		threadPool = new ScheduledThreadPoolExecutor(1);
		threadPool.execute(new Runnable() {
			
			@Override
			public void run() {
				// Short-circuits, so loadCacheContents is only attempted when saving is allowed.
				if (downloadPolicy == DOWNLOAD_POLICY_CACHE_AND_SAVE
						&& !fsCache.loadCacheContents()) {
					
					downloadPolicy = DOWNLOAD_POLICY_CACHE_ONLY;
				}

				loader.start();
				
				// start stand by checker
				initStandbyChecker();
				
			    lastRequestTimestamp = System.currentTimeMillis();
			}
		});
	}

	private void initMemCache() {
		// No sizeOf override, so the limit counts entries: at most 40 bitmaps whatever their size.
		lruCache = new LruCache<String, Bitmap>(CACHE_SIZE_MEMORY);
		lruCacheSoftRef = new SoftReference<LruCache<String,Bitmap>>(lruCache);
	}

	void initStandbyChecker() {
		// After shutdown, pending delayed checker runs are dropped, which is how standby stops the
		// periodic check.
		threadPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		threadPool.scheduleWithFixedDelay(standbyChecker,
				STANDBY_CHECKER_INITIAL_DELAY_SECS, STANDBY_CHECKER_DELAY_SECS, TimeUnit.SECONDS);
	}
	
	private static void ensureRunning() {
		synchronized (staticLock) {
			if (instance == null) {
				logger.info("creating PreviewManager");
				instance = new PreviewManager();
			} else if(instance.inStandby()) {
				instance.resumeFromStandby();
			}
		}
	}
	
	static void resume(PreviewListener requester) {
		logger.trace("resume from {}", requester);
		synchronized (staticLock) {
			if (instance != null) {
				synchronized (instance.lock) {
					instance.pauseRequests.remove(requester);

					// The loader is unpaused only when no requester still holds a pause.
					if (instance.pauseRequests.isEmpty() && instance.loader != null) {
						instance.loader.setPaused(false);
					}
				}
			}
		}
	}
	
	static void pause(PreviewListener requester) {
		logger.trace("pause from {}", requester);
		
		synchronized(staticLock) {
			if(instance != null) {
				synchronized(instance.lock) {
					instance.pauseRequests.put(requester, null);
					
					if (instance.loader != null) {
						instance.loader.setPaused(true);
					}
				}
			}
		}
	}
	
	private static void stop() {
		logger.debug("stop()");
		synchronized (staticLock) {
			if (instance != null) {
				instance.shutdown();
				instance = null;
			}
		}
	}
	
	private void shutdown() {
		logger.info("PreviewManager shutdown");
		
		// Held so no request is enqueued or processed into the cache in the middle of teardown.
		synchronized(lock) {
			loader.exit();
			threadPool.shutdown();
			lruCache.evictAll();
			requestQueue.clear();
			requests.clear();
			fsCache.unload();
		}
	}
	
	
	// standby is when user hasn't required any resource in a given time (calculated from global timestamp)
	void standby() {
		logger.debug("standby()");

		synchronized (lock) {
			loader.setPaused(true);
			// Called from StandbyChecker on this executor's own thread; the current run finishes
			// and later scheduled runs are cancelled.
			threadPool.shutdown();

			// see lruCacheSoftRef
			lruCache = null;
			
			fsCache.standby();
		}
	}

	void resumeFromStandby() {
		logger.debug("resumeFromStandby()");
		
		synchronized(lock) {
			// Reuses the old cache when the soft reference survived, keeping previously loaded
			// thumbnails.
			lruCache = lruCacheSoftRef.get();
			if(lruCache == null) {
				logger.debug("MemCache cleared. Creating new.");
				initMemCache();
			}
			
			// A shut-down executor accepts no tasks, so standby exit needs a fresh one.
			threadPool = new ScheduledThreadPoolExecutor(1);
			threadPool.execute(new Runnable() {
				
				@Override
				public void run() {
					fsCache.resume();
				}
			});
			
			// Stays paused while any requester still holds a pause.
			if (pauseRequests.isEmpty()) {
				loader.setPaused(false);
			}
			initStandbyChecker();
		}
	}
	
	boolean inStandby() {
		synchronized(lock) {
			return lruCache == null;
		}
	}
	
	/**
	 * Callers must check inStandby first, since lruCache is null in standby.
	 */
	private Bitmap getFromMemCache(String url) {
		return lruCache.get(url);
	}

	void putIntoMemCache(String url, Bitmap result) {
		// it may have been set to null while processing @ onRequestProcessed
		if(!inStandby() && result != null) {
			if(shouldPutIntoMemCache(result)) {
				lruCache.put(url, result);
			} else {
				logger.debug("Bitmap is too big, not storing in memcache: {}x{}", result.getWidth(), result.getHeight());
			}
		}
	}
	
	private static boolean shouldPutIntoMemCache(Bitmap result) {
		// Example: a 160x160 ARGB_8888 bitmap has 640 row bytes, 640*160 = 102400, exactly the
		// limit, so it is stored; one more row would exceed it.
		return result.getRowBytes() * result.getHeight() <= MAX_BITMAP_SIZE_TO_STORE_IN_MEMCACHE;
	}

	final class RequestProcessedListener implements LoaderManager.OnRequestProcessedListener<Bitmap> {
		@Override
		public void onRequestProcessed(LoaderManager.Request request, Bitmap result) {
			logger.trace("onRequestProcessed: {}, {}", request, result);
			
			String url = request.url;
			
			PreviewRequest previewRequest;
			
			// Cache update and request removal happen under the lock; listeners are called after
			// it is released.
			synchronized (lock) {
				putIntoMemCache(url, result);
				previewRequest = requests.remove(url);
			}
			
			// A null result removes the request without notifying its listeners.
			if (result != null) {
				if (previewRequest != null) {
					Assert.assertTrue(url.equals(previewRequest.url));
					
					logger.trace("listeners: {}", previewRequest.listeners.size());
					Iterator<PreviewListener> it = previewRequest.listeners.keySet().iterator();
					while(it.hasNext()) {
						PreviewListener listener = it.next();
						
						logger.trace("Preview loaded for {} {}", url, listener);
						listener.onPreviewChanged(url, result);
					}
				} else {
					logger.trace("No listener found for {}. Probably removed.", request.url);
				}
			}
		}
	}
	
	private void enqueueRequest(String url, PreviewListener listener) {
		logger.trace("Enqueueing request for {} from {}", url, listener);
		
		// Runs under instance.lock, taken in getPreview.
		PreviewRequest request = requests.get(url);
		
		if(request == null) {
			requests.put(url, new PreviewRequest(url, listener));
			logger.trace("It's a new request. Putting on request queue");
			requestQueue.add(new LoaderManager.Request(url));
			
			loader.resume();
		} else {
			logger.trace("Request already exists. Adding listener to list");
			// Adding a listener already present keeps a single entry.
			request.listeners.put(listener, null);
		}
	}
	
	static void removeRequest(String url, PreviewListener listener) {
		logger.trace("Remove request {} from {}", url, listener);
		
		synchronized(staticLock) {
			if(instance != null) {
				synchronized(instance.lock) {
					// Standby is only entered with no requests outstanding, so there is nothing to
					// remove then.
					if(!instance.inStandby()) {
						PreviewRequest request = instance.requests.get(url);
						if(request != null) {
							if(instance.removeListener(listener, request)) {
								instance.requests.remove(url);
							}
						} else {
							logger.trace("No request found for url {}", url);
						}
					}
				}
			}
		}
	}
	
	static void removeRequests(PreviewListener listener) {
		logger.trace("Remove requests for listener {}", listener);
		
		synchronized(staticLock) {
			if(instance != null) {
				synchronized(instance.lock) {
					if(!instance.inStandby()) {
						// Removal goes through the iterator so the map can shrink while being
						// walked.
						for(Iterator<PreviewRequest> it = instance.requests.values().iterator(); it.hasNext(); ) {
							PreviewRequest request = it.next();
							if(instance.removeListener(listener, request)) {
								it.remove();
							}
						}
					}
					
					instance.pauseRequests.remove(listener);
					if (instance.pauseRequests.isEmpty() && !instance.inStandby() && instance.loader != null) {
						instance.loader.setPaused(false);
					}
				}
			}
		}
	}
	
	private boolean removeListener(PreviewListener listener, PreviewRequest request) {
		logger.trace("Removing {} from {}", listener, request);
		
		request.listeners.remove(listener);
		
		if(request.listeners.isEmpty()) {
			logger.trace("No more listeners for {}. Removing from request queue.", request.url);
			// Removes a queued entry matching a new Request for the same URL; a load already taken
			// from the queue still completes and finds no PreviewRequest.
			LoaderManager.Request r = new LoaderManager.Request(request.url);
			requestQueue.remove(r);
			
			return true;
		}
		
		return false;
	}
	
	final class StandbyChecker implements Runnable {
		@Override
		public void run() {
			synchronized(lock) {
				if(logger.isDebugEnabled()) {
					logger.debug("stats: idle for: {}, requestQueue: {}, requests: {}, pauseRequests: {}",
							(System.currentTimeMillis() - lastRequestTimestamp), requestQueue.size(), requests.size(), pauseRequests.size());
				}
				
				// Example: last request at t, check at t+5001 ms with no outstanding requests
				// enters standby; any pending request keeps it awake.
				if (lastRequestTimestamp + STANDBY_TIMEOUT_MILLIS < System.currentTimeMillis()) {
					if(requests.isEmpty()) {
						standby();
					}
				}
			}
		}
		
	}
}
