/*
 * Serves bitmaps for urls through one process-wide instance created on first load. A memory cache
 * hit returns at once; a miss is queued for ImageFetcher workers, and ResultHandler caches each
 * result and notifies every listener waiting on that url. A scheduled cleaner pauses an idle
 * instance, dropping its strong memory cache reference and disk cache contents, and the next load
 * resumes it. Static entry points take the class lock and then stateLock, which guards the pending
 * map, listeners and caches.
 */
package tv.velbedex.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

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

import quince.Preconditions;

import tv.velbedex.android.Assert;
import tv.velbedex.utils.FileCache;
import tv.velbedex.utils.image.ImageFetcher.ImageRequest;

public final class PreviewManager {
    /**
     * LruCache here counts entries, not bytes, so at most 40 bitmaps are kept.
     */
    private static final int MEMORY_CACHE_SIZE   = 40;
    private static final int DISK_CACHE_MAX_FILES = 1000;
    /**
     * 102400 bytes: a 160 by 160 ARGB_8888 bitmap, with 640 row bytes times 160 rows, just fits.
     */
    private static final int MAX_BITMAP_BYTES = 100 * 1024;

    private static final int SCHEDULER_THREADS = 1;
    private static final int FETCH_THREADS = 2;
    private static final int DECODE_THREADS = 2;

    private static final int CLEANUP_PERIOD_SECONDS = 5;
    private static final int CLEANUP_DELAY_SECONDS  = 5;
    /**
     * With the cleaner running every 5 seconds, an idle instance is paused roughly 5 to 10 seconds
     * after its last load, once nothing is pending.
     */
    private static final int IDLE_TIMEOUT_MS        = 5000;

    private static final Logger logger = LoggerFactory.getLogger(PreviewManager.class);
    /**
     * Guards the static instance field; whenever both locks are held, this one is taken before
     * stateLock.
     */
    private static final Object lock = new Object();

    final Object stateLock = new Object(); /* lock the state of the shutdown, way it reacts to pause/resume */
    final ConcurrentLinkedQueue<ImageRequest> requestQueue = new ConcurrentLinkedQueue<ImageRequest>();
    /**
     * One entry per url being fetched, each holding all listeners waiting for it; an entry stays
     * until the fetch result arrives or every listener has been detached.
     */
    final HashMap<String,PreviewRequest> pending = new HashMap<String,PreviewRequest>();

	/**
	 * Listeners registered through addListener; while any is present the loader is paused, and
	 * removing the last one resumes it.
	 */
	final WeakHashMap<Listener,Void> listeners = new WeakHashMap<Listener, Void>();

    private final CacheCleaner cleanupTask = new CacheCleaner();
    final FileCache diskCache;
    final ImageFetcher<Bitmap> loader;

    private LruCache<String, Bitmap> memoryCache;
    /**
     * Survives pause so that resume can reuse the cached bitmaps if the collector has not cleared
     * them.
     */
    private SoftReference<LruCache<String, Bitmap>> softMemoryCache;

    ScheduledThreadPoolExecutor executor;
    volatile long lastAccess;

	static int diskCacheState = 1; // 1: disk cache not available, 2: available
	static String cacheDir;
                                        
    /**
     * Must run before the first load, because the constructor passes cacheDir to FileCache. It
     * only ever raises diskCacheState to 2, and a null or unusable directory keeps any earlier
     * cacheDir or falls back to the fixed path.
     */
    public static void setCacheDir(final File parentCacheDir) {
        if (parentCacheDir != null) {
        	File thumbnailCacheDir = new File(parentCacheDir, "thumbnails");
			try {
				if (!thumbnailCacheDir.exists()) {
					thumbnailCacheDir.mkdirs();
				}
				if (thumbnailCacheDir.isDirectory() && thumbnailCacheDir.canWrite() && thumbnailCacheDir.canRead()) {
					cacheDir = thumbnailCacheDir.getAbsolutePath() + File.separator;
					diskCacheState = 2;
				}
			} catch (SecurityException e) {
				logger.error("Cannot create cache dir for thumbnails.", e);
			}
        }
        if (cacheDir == null) {
            // fall back to sd card
            cacheDir = "/sdcard/.videoapp/thumbnails/";
        }
    }

    private PreviewManager() {
    	/* in-memory cache */
    	initMemoryCache();

    	/* file system cache */
    	diskCache = new FileCache(cacheDir, DISK_CACHE_MAX_FILES);
    	/* threads for loading files from disk and from web */
    	loader = new ImageFetcher<Bitmap>(FETCH_THREADS, diskCache, requestQueue, new ResultHandler(), new BitmapStreamDecoder());

		// The single scheduler thread first loads the disk cache index and only then starts the
		// fetch workers; a failed load marks the disk cache unavailable.
		executor = new ScheduledThreadPoolExecutor(SCHEDULER_THREADS);

		/* load from SD */
		executor.execute(new Runnable() {
			@Override public void run() {
				if (diskCacheState == 2) {
					boolean loadFinished = diskCache.load();
					if (!loadFinished) {
						diskCacheState = 1;
					}
				}

				loader.start();
				scheduleCleanup();

				lastAccess = System.currentTimeMillis();
			}});
	}

	private void initMemoryCache() {
		memoryCache = new LruCache<String, Bitmap>(MEMORY_CACHE_SIZE);
		softMemoryCache = new SoftReference<LruCache<String, Bitmap>>(memoryCache);
	}

	final void scheduleCleanup() {
		// With this and the default periodic policy, shutting the executor down also cancels the
		// cleaner.
		executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		executor.scheduleWithFixedDelay(cleanupTask, CLEANUP_DELAY_SECONDS, CLEANUP_PERIOD_SECONDS, TimeUnit.SECONDS);
	}
    /**
     * Called with lock held: creates the instance on first use and resumes a paused one, so
     * callers can use instance right after.
     */
    private static void acquire() {
		synchronized (lock) {
	    	if (instance == null) {
	    		logger.info("creating PreviewManager");
	    		instance = new PreviewManager();
	    	}
	    	else if (instance.isPaused()) {
	    		instance.resume();
	    	}
		}
    }

    private static void release() {
    	synchronized (lock) {
	    	if (instance != null) {
	        	instance.shutdown();
	        	instance = null;
	    	}
    	}
    }

    static PreviewManager instance;
    
    static void removeListener(final Listener listener) {
    	synchronized (lock) {
			if (instance != null) {
				synchronized (instance.stateLock) {
			    	instance.listeners.remove(listener);

			    	if (instance.listeners.isEmpty() && instance.loader != null) {
						instance.loader.setPaused(false); // resume
			    	}
				}
			}
    	}
    }

    static void addListener(final Listener listener) {
    	synchronized (lock) {
    		if (instance != null) {
    			synchronized (instance.stateLock) {
    		    	instance.listeners.put(listener, null);
    		    	
    		    	if (instance.loader != null) {
    		    		instance.loader.setPaused(true); // pause
    		    	}
    			}
			}
    	}
	}
    
    /**
     * Permanent: loader threads exit, the executor stops, and queued and pending requests are
     * dropped without notifying their listeners.
     */
    private void shutdown() {
    	logger.info("PreviewManager shutdown");
    	
    	synchronized (stateLock) {
			loader.shutdown();

			executor.shutdown();

	    	memoryCache.evictAll();
	    	requestQueue.clear();
			pending.clear();
			diskCache.unload();
		}
    }

	/**
	 * Runs from the cleaner, so it shuts down the very executor it runs on; pending entries are
	 * left intact, and isPaused becomes true once memoryCache is null.
	 */
	final void pause() {
		synchronized (stateLock) {
			loader.setPaused(true);
			executor.shutdown();

			/* let the memory cache go */
			memoryCache = null;
			diskCache.releaseContents();
		}
	}

    /**
     * Reached through acquire on the next load; a new executor is needed because pause shut the
     * old one down, and disk contents are restored on that executor.
     */
    final void resume() {
		synchronized (stateLock) {
			/* if the softreference is gone, reinit */
			memoryCache = softMemoryCache.get();
			if (memoryCache == null) {
				initMemoryCache();
			}

			executor = new ScheduledThreadPoolExecutor(SCHEDULER_THREADS);
			/* resume loading from disk */
			executor.execute(new Runnable() {
				@Override public void run() {
					diskCache.restoreContents();
			}});
			/* resume loading the media */
			loader.setPaused(false);
			scheduleCleanup();
		}
	}

	final boolean isPaused() {
    	synchronized (stateLock) {
			return memoryCache == null;
		}
	}

    private Bitmap getFromMemory(final String url) {
    	return memoryCache.get(url);
    }

    final void putInMemory(final String url, final Bitmap bitmap) {
        // Null results and bitmaps over MAX_BITMAP_BYTES are not cached, and nothing is cached
        // while paused.
        if (!isPaused() && bitmap != null) {
            if (fitsInMemory(bitmap)) {
                memoryCache.put(url, bitmap);
            } else {
                // just don't cache huge bitmaps
            }
        }
	}

	private static boolean fitsInMemory(final Bitmap bitmap) {
		return (bitmap.getRowBytes() * bitmap.getHeight()) <= MAX_BITMAP_BYTES;
	}

    /**
     * Loads an image, returns immediately.
     * @return <code>null</code> if there is no bitmap immediately available.
     * The {@link Listener} gets notified on <code>non-null</code> result otherwise.
     * @see {@link #removeAllRequests(Listener)}, {@link #cancelRequest(String, Listener)}.
     */
    static Bitmap load(final String url, final Listener livi) {
    	Preconditions.checkNotNull(livi);
    	
    	if (url == null) {
    		logger.warn("Request for null url from {}", livi);
    		return null;
    	}

		// acquire runs inside the lock, so the instance cannot be released between its creation
		// and its use.
		synchronized (lock) {
			acquire();

			synchronized (instance.stateLock) {
				instance.lastAccess = System.currentTimeMillis();

				// A miss enqueues the request and returns null; the listener is called later on a
				// fetch thread, and only if a bitmap was decoded.
				Bitmap fromMemory = instance.getFromMemory(url);
				if (fromMemory == null) {
					instance.enqueue(url, livi);
				}

				return fromMemory;
			}
		}
    }

	private void enqueue(final String url, final Listener livi) {
		PreviewRequest request = pending.get(url);

		// Only the first listener for a url queues a fetch; later ones join its listener set, and
		// the same listener added twice is stored once.
		if (request == null) {
			pending.put(url, new PreviewRequest(url, livi));
			requestQueue.add(new ImageRequest(url));
			loader.resume();
		}
		else{
			// Wait a moment, there is more...
			request.listeners.put(livi, null);
		}
	}

    /** 
     * Cancels the {@link Listener} registered for the given url if still pending.
     * @see {@link #load(String, Listener)}.
     */
    static void cancelRequest(final String url, final Listener listener) {
    	synchronized (lock) {
    		if (instance != null) {
	    		synchronized (instance.stateLock) {
	    	        if (instance.isPaused()) {
	    	            return;
	    	        }
	    	        
	    	        PreviewRequest previewRequest = instance.pending.get(url);
	    	        if (previewRequest != null) {
	    	            // The pending entry is removed only when no listener remains, so other
	    	            // callers of the same url still get the bitmap.
	    	            if (instance.detach(listener, previewRequest)) {
	    	                instance.pending.remove(url);
	    	            }
	    	        }
	    		}
    		}
    	}
    }

    /**
     * Cancels all pending requests of the given {@link Listener}.
     */
    static void removeAllRequests(final Listener listener) {
        synchronized (lock) {
    		if (instance != null) {
    			synchronized (instance.stateLock) {
					if (instance.isPaused()) {
						return;
					}
					
					for (Iterator<PreviewRequest> iterator = instance.pending.values().iterator(); iterator.hasNext(); ) {
						if (instance.detach(listener, iterator.next())) {
							iterator.remove();
						}
					}
			        
			        // Unlike removeListener, emptying the set here does not resume the loader.
			        instance.listeners.remove(listener);
    			}
    		}
		}
    }

    /**
     * Returns true when the request has no listeners left, after also removing its queued
     * ImageRequest, matched by url; a fetch already under way still finishes, and its bitmap is
     * cached but reported to nobody.
     */
    private boolean detach(final Listener listener, final PreviewRequest previewRequest) {
        previewRequest.listeners.remove(listener);

        if (previewRequest.listeners.isEmpty()) {
			ImageRequest request = new ImageRequest(previewRequest.url);
			requestQueue.remove(request);
            return true;
        }
        else {
        	return false;
        }
    }

	/**
	 * Loads a preview from the disk cache on a separate thread.
	 */
	public static void loadFromDiskCache(final String url, final Listener listener) {
		// Each call starts a new thread, and the listener runs on it only if the file decodes; the
		// memory cache and the pending map are bypassed.
		if (url != null) {
			new Thread(new Runnable() {
				@Override public final void run() {
					try {
						String path = FileCache.resolvePath(cacheDir, url);
						Bitmap bitmap = BitmapFactory.decodeFile(path);
						if (bitmap != null) {
							listener.onBitmapReady(url, bitmap);
						}
					} catch (OutOfMemoryError e) {
						logger.warn("OutOfMemory when trying to load channel {} thumbnail from SD cache.", url);
					}
				}
			}, "loadPreviewFromSDCache").start();
		}
	}
	
	public static interface Listener {
		void onBitmapReady(String url, Bitmap bitmap);
	}

	/**
	 * Runs on a fetch thread; the pending entry is removed even for a null bitmap so a later load
	 * retries, and listeners are called outside stateLock.
	 */
	final class ResultHandler implements ImageFetcher.ResultListener<Bitmap> {
    	@Override
		public final void onResult(final ImageRequest request, final Bitmap bitmap) {
			String url = request.url;

			PreviewRequest previewRequest;

			synchronized (stateLock) {
				putInMemory(url, bitmap);

				previewRequest = pending.remove(url);
			}

			if (bitmap != null) {
				if (previewRequest != null) {
					Assert.assertTrue(url.equals(previewRequest.url));

					// notify everyone waiting for this url
					for (Listener listener : previewRequest.listeners.keySet()) {
						listener.onBitmapReady(url, bitmap);
					}
				}
			}
		}
	}

	final class CacheCleaner implements Runnable {
    	@Override
		public final void run() {
    		synchronized (stateLock) {
				// pause when idle and nothing is pending
				if ((lastAccess + IDLE_TIMEOUT_MS) < System.currentTimeMillis() && pending.isEmpty()) {
					PreviewManager.this.pause();
				}
			}
		}
    }
}
