/*
 * Loads preview bitmaps for URLs in the background, serving them first from an in-memory cache,
 * then from a file-system cache, and otherwise over HTTP. The static entry points lazily create
 * one shared instance under staticLock. getPreview either returns a cached bitmap at once or
 * records a PreviewRequest per URL and queues a Request that the loader threads poll. Each loader
 * thread reads the cached file or downloads the data, copying it to a cache file as it goes, then
 * decodes it and hands the result to RequestProcessedListener, which caches it and notifies that
 * URL's listeners. A scheduled checker moves the idle manager into standby, and the next
 * getPreview wakes it again.
 */
package tv.velbedex.list;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import tv.velbedex.android.Assert;
import tv.velbedex.library.player.impl.util.ULog;
import tv.velbedex.list.utils.BitmapDeque;
import tv.velbedex.list.utils.TeeInputStream;
import tv.velbedex.utils.FileSystemCache;

/**
 * This class handles asynchronously loading preview/thumbnails.
 */
public final class PreviewManager {
    /** Maximum number of entries in the file system cache. */
    private static final int CACHE_SIZE_SDCARD = 1000;
    /**
     * Capacity handed to BitmapDeque for the in-memory cache; eviction is up to BitmapDeque.
     */
    private static final int CACHE_SIZE_MEMORY = 40;
    public static final String TAG = "PreviewManager";

    /** The number of threads to run. */
    private static final int THREAD_COUNT = 2;
    /** Maximum bitmap size to store it in memcache. Size is in bytes. */
    private static final int MAX_BITMAP_SIZE_TO_STORE_IN_MEMCACHE = 100 * 1024;

    /**
     * CACHE_ONLY is the default; init switches to CACHE_AND_SAVE only when the thumbnails
     * directory is usable.
     */
    private static final int DOWNLOAD_POLICY_CACHE_ONLY = 1;
    private static final int DOWNLOAD_POLICY_CACHE_AND_SAVE = 2;
    /**
     * Read only by the constructor's init task, which falls back to CACHE_ONLY if
     * fsCache.loadCacheContents fails.
     */
    static int downloadPolicy = DOWNLOAD_POLICY_CACHE_ONLY;

    /** The dir where externalized cache data is stored.
     * The init method sets this. */
    static String cacheDir;

    /**
     * The single shared instance, created by ensureRunning and cleared by stop; it is only read or
     * replaced while staticLock is held.
     */
    static PreviewManager instance;
    /**
     * Static methods take this before instance.lock, so the two locks are always acquired in the
     * same order.
     */
    private final static Object staticLock = new Object();

    /**
     * The checker first runs 5 s after start-up, then 5 s after each previous run ends (fixed
     * delay).
     */
    private static final int STANDBY_CHECKER_DELAY_SECS = 5;
    private static final int STANDBY_CHECKER_INITIAL_DELAY_SECS = 5;
    /**
     * Idle time, with no getPreview call, after which the manager may enter standby, provided no
     * request is outstanding.
     */
    private static final int STANDBY_TIMEOUT_MILLIS = 5000;

    /**
     * Guards memCache, requests and pauseRequests, and the standby and resume transitions; loader
     * threads take it in onRequestProcessed.
     */
    final Object lock = new Object();

    /** In-memory bitmap cache. */
    private BitmapDeque memCache;
    /**
     * Holds the cache only softly during standby, so resumeFromStandby can reuse it unless the
     * garbage collector has cleared it.
     */
    private SoftReference<BitmapDeque> memCacheSoftRef;
    final FileSystemCache fsCache;
    final LoaderManager<Bitmap> loader;
    /**
     * Volatile because getPreview and the init task write it while the checker thread reads it.
     */
    volatile long lastRequestTimestamp;

    /**
     * Shared with the loader threads, which poll it without this manager's lock.
     */
    final ConcurrentLinkedQueue<LoaderManager.Request> requestQueue = new ConcurrentLinkedQueue<LoaderManager.Request>();
    /**
     * One entry per outstanding URL; a repeated request adds its listener to the existing entry
     * instead of queuing the URL again.
     */
    final HashMap<String, PreviewRequest> requests = new HashMap<String, PreviewRequest>();
    /**
     * Weak keys, so a pauser that is garbage-collected drops out; the loader is unpaused only when
     * resume or resumeFromStandby finds this empty.
     */
    final WeakHashMap<PreviewListener, Void> pauseRequests = new WeakHashMap<PreviewManager.PreviewListener, Void>();
    private final StandbyChecker standbyChecker = new StandbyChecker();

    /**
     * Single-threaded; it is replaced in resumeFromStandby because an executor cannot run tasks
     * after shutdown.
     */
    ScheduledThreadPoolExecutor threadPool;

    /**
     * Initialize the PreviewManager to use files dir to save downloaded previews.
     *
     * @param dir
     */
    public static void init(File dir) {
        // Stays null when dir is null, which leads straight to the fallback path.
        String cacheDirectory = null;

        if (dir != null) {
            // For a dir whose path is /a/b this yields /a/b/thumbnails.
            cacheDirectory = dir.getAbsolutePath() + File.separator + "thumbnails";
        }

        try {
            if (cacheDirectory != null) {
                File cacheDirFile = new File(cacheDirectory);
                if (!cacheDirFile.exists()) {
                    // The result of mkdirs is ignored; the checks below decide whether the
                    // directory can be used.
                    cacheDirFile.mkdirs();
                }
                // Saving is enabled only for a readable, writable directory; cacheDir then keeps a
                // trailing separator so file names can be appended.
                if (cacheDirFile.isDirectory() && cacheDirFile.canWrite() && cacheDirFile.canRead()) {
                    cacheDir = cacheDirectory + File.separator;
                    downloadPolicy = DOWNLOAD_POLICY_CACHE_AND_SAVE;
                }
            }
        } catch (SecurityException e) {
            // A SecurityException from the file checks is logged and leads to the fallback below.
            ULog.e(TAG, "Cannot create cache dir for thumbnails.", e);
        }

        // The fallback leaves downloadPolicy at CACHE_ONLY, so the cache contents are not loaded
        // at start-up.
        if (cacheDir == null) {
            cacheDir = "/sdcard/.velbedex/thumbnails/";
        }
    }

    /**
     * Called only from ensureRunning.
     */
    private PreviewManager() {
        initMemCache();
        // cacheDir is read here, so init has to run before the first instance is created for its
        // directory to be used.
        fsCache = new FileSystemCache(cacheDir, CACHE_SIZE_SDCARD);
        // Two loader threads share requestQueue and report every result through one
        // RequestProcessedListener.
        loader = new LoaderManager<Bitmap>(THREAD_COUNT, fsCache, requestQueue, new RequestProcessedListener(), new BitmapTransformer());
        threadPool = new ScheduledThreadPoolExecutor(1);

        /* Initialize the manager. */
        threadPool.execute(new Runnable() { public void run() {
            /* Load cache contents in the cache thumbnails are saved to sdcard. */
            if (downloadPolicy == DOWNLOAD_POLICY_CACHE_AND_SAVE) {
                // On failure, fall back to the cache-only policy.
                if (!fsCache.loadCacheContents()) {
                    downloadPolicy = DOWNLOAD_POLICY_CACHE_ONLY;
                }
            }
            // The threads start only after the attempt to load cache contents, so their first
            // lookups see whatever was loaded.
            loader.start();
            // The checker is scheduled from this same single-threaded task, so it cannot run
            // before initialisation ends.
            initStandbyChecker();
            // Starts the idle window from the moment initialisation ends.
            lastRequestTimestamp = System.currentTimeMillis();
        }});
    }

    private void initMemCache() {
        memCache = new BitmapDeque(CACHE_SIZE_MEMORY);
        // Both fields point at the same deque until standby nulls memCache.
        memCacheSoftRef = new SoftReference<BitmapDeque>(memCache);
    }

    void initStandbyChecker() {
        // Once the pool is shut down, pending delayed checker runs are dropped instead of
        // executed.
        threadPool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        threadPool.scheduleWithFixedDelay(standbyChecker, STANDBY_CHECKER_INITIAL_DELAY_SECS, STANDBY_CHECKER_DELAY_SECS, TimeUnit.SECONDS);
    }

    /**
     * Creates the instance on first use and otherwise wakes it from standby; its callers hold
     * staticLock.
     */
    private static void ensureRunning() {
        synchronized (staticLock) {
            if (instance == null) {
                ULog.i(TAG, "creating PreviewManager");
                instance = new PreviewManager();
            } else {
                if (instance.inStandby()) {
                    instance.resumeFromStandby();
                }
            }
        }
    }

    /**
     * Sets priority so preview loading resumes from this object.
     * It should be paired with pause(...).
     * Use this if you can't call pause from the last object you want priority for.
     */
    public static void resume(PreviewListener requester) {
        // For example, if A and B both pause, resume(A) keeps loading paused and resume(B)
        // unpauses it.
        ULog.d(TAG, "resume from %s", requester);
        synchronized (staticLock) {
            if (instance != null) {
                synchronized (instance.lock) {
                    instance.pauseRequests.remove(requester);
                    // Unpauses only when no pauser remains.
                    if (instance.pauseRequests.isEmpty() && instance.loader != null) {
                        instance.loader.setPaused(false);
                    }
                }
            }
        }
    }

    /** Sets priority so preview loading stops when entering to this object.
     * It should be paired with resume(...).
     * You also can resume before pause's like:<br/>
     *  A.resume(this)<br/>
     *  B.resume(this)<br/>
     *  C.pause(this) <- the last object able to load previews is stopped here<br/>
     */
    public static void pause(PreviewListener pauser) {
        ULog.d(TAG, "pause from %s", pauser);
        synchronized (staticLock) {
            if (instance != null) {
                synchronized (instance.lock) {
                    // Putting the same pauser twice keeps a single entry, and loading pauses no
                    // matter how many others have resumed.
                    instance.pauseRequests.put(pauser, null);
                    if (instance.loader != null) {
                        instance.loader.setPaused(true);
                    }
                }
            }
        }
    }

    /**
     * Afterwards the next getPreview builds a fresh instance.
     */
    private static void stop() {
        ULog.d(TAG, "stop()");
        synchronized (staticLock) {
            if (instance != null) {
                instance.shutdown();
                instance = null;
            }
        }
    }

    private void shutdown() {
        ULog.i(TAG, "PreviewManager shutdown");
        synchronized (lock) {
            // exit makes the loader threads leave their loops after the request they are
            // processing.
            loader.exit();
            // Also drops any pending standby checks.
            threadPool.shutdown();
            memCache.clear();
            requestQueue.clear();
            requests.clear();
            // fsCache is unloaded; shutdown leaves the cache files themselves to FileSystemCache.
            fsCache.unload();
        }
    }

    /** Saves memory, stop threads. */
    void standby() {
        // Runs on the checker's pool thread.
        ULog.d(TAG, "standby()");
        synchronized (lock) {
            // Loader threads stay alive but stop taking requests; they keep waking every 250 ms to
            // check the flag.
            loader.setPaused(true);
            // Shutting down the pool this task runs on lets the current run finish and stops
            // further checks until resumeFromStandby schedules new ones.
            threadPool.shutdown();
            // A null memCache is the standby marker that inStandby reads; the soft reference may
            // still keep the deque alive.
            memCache = null;
            fsCache.standby();
        }
    }

    /** Reinitializes memCache, fsCache and threadPool. */
    void resumeFromStandby() {
        ULog.d(TAG, "resumeFromStandby()");
        synchronized (lock) {
            // Reuses the cached bitmaps if the soft reference survived.
            memCache = memCacheSoftRef.get();
            if (memCache == null) {
                ULog.d(TAG, "MemCache cleared. Creating new.");
                initMemCache();
            }
            // A new executor is needed because standby shut the previous one down.
            threadPool = new ScheduledThreadPoolExecutor(1);
            threadPool.execute(new Runnable() { public void run() {
                // fsCache.resume runs on the pool thread instead of the caller's thread.
                fsCache.resume();
            }});
            // Stays paused if a pauser is still registered.
            if (pauseRequests.isEmpty()) {
                loader.setPaused(false);
            }
            initStandbyChecker();
        }
    }

    boolean inStandby() {
        synchronized (lock) {
            // A null memCache means standby; memCache is null nowhere else.
            return memCache == null;
        }
    }

    private Bitmap getFromMemCache(String url) {
        // memCache is null in standby, so callers must resume first, as getPreview does.
        return memCache.getItem(url);
    }


    void putIntoMemCache(String url, Bitmap bitmap) {
        // Does nothing in standby or for a failed (null) load.
        if (!inStandby() && bitmap != null) {
            if (shouldPutIntoMemCache(bitmap)) {
                memCache.put(url, bitmap);
            } else {
                ULog.d(TAG, "Bitmap is too big, not storing in memcache: %sx%s, %s", bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes() * bitmap.getHeight());
            }
        }
    }

    private boolean shouldPutIntoMemCache(Bitmap result) {
        // Estimated size is row bytes times height: a 160x120 bitmap at 4 bytes per pixel is
        // 640*120 = 76,800 bytes and is cached, while 200x150 gives 800*150 = 120,000 bytes, which
        // exceeds 102,400 and is not.
        return result.getRowBytes() * result.getHeight() <= MAX_BITMAP_SIZE_TO_STORE_IN_MEMCACHE;
    }

    /** Gets the preview for the specified url asynchronously. It returns null or
     * returns the bitmap immediately and synchronously. If the preview is retrieved
     * the preview manager calls onPreviewChanged the specified listener object.
     *
     * @return the bitmap object or null and calls onPreviewChanged when preview is loaded.
     * @param url The identifier of the preview/url
     * @param listener The object that wants to be notified when the preview is loaded.
     */
    public static Bitmap getPreview(String url, PreviewListener listener) {
        ULog.d(TAG, "Preview requested for %s from %s", url, listener);
        // A null listener throws before anything is queued.
        Preconditions.checkNotNull(listener);
        if (url == null) {
            ULog.w(TAG, "Request for null url from %s", listener);
            // A null URL does not start the manager.
            return null;
        }

        synchronized (staticLock) {
            // Creates the manager or wakes it from standby before instance.lock is taken.
            PreviewManager.ensureRunning();
            Bitmap result;
            synchronized (instance.lock) {
                if (instance.inStandby()) {
                    instance.resumeFromStandby();
                }
                // Refreshed under the lock so the checker cannot put the manager into standby
                // between this call and the enqueue.
                instance.lastRequestTimestamp = System.currentTimeMillis();
                result = instance.getFromMemCache(url);
                // On a hit the bitmap is returned and the listener is not called; on a miss the
                // listener is called later from a loader thread.
                if (result == null) {
                    instance.enqueueRequest(url, listener);
                }
                if (result != null) {
                    ULog.v(TAG, "Found in memcache!");
                }
                return result;
            }
        }
    }

    /**
     * The caller must hold lock.
     */
    private void enqueueRequest(String url, PreviewListener listener) {
        ULog.v(TAG, "Enqueueing request for %s from %s", url, listener);
        PreviewRequest req = requests.get(url);
        // Only the first request for a URL queues a Request, so each outstanding URL is downloaded
        // once however many listeners ask for it.
        if (req == null) {
            requests.put(url, new PreviewRequest(url, listener));
            ULog.v(TAG, "It's a new request. Putting on request queue");
            requestQueue.add(new LoaderManager.Request(url));
            // Wakes waiting loader threads unless loading is paused, in which case the request
            // just stays queued.
            loader.resume();
        } else {
            ULog.v(TAG, "Request already exists. Adding listener to list");
            req.listeners.put(listener, null);
        }
    }

    /** Removes a request on URL for the specified listener.
     *
     * @param url The url/identifier of the preview.
     * @param listener The listener that wants to be removed.
     */
    public static void removeRequest(String url, PreviewListener listener) {
        ULog.v(TAG, "Remove request %s from %s", url, listener);
        synchronized (staticLock) {
            if (instance != null) {
                synchronized (instance.lock) {
                    // Standby is only entered while requests is empty, so in standby there is
                    // nothing to remove.
                    if (!instance.inStandby()) {
                        PreviewRequest req = instance.requests.get(url);
                        if (req != null) {
                            // Once its last listener is gone, the URL's entry is dropped; if a
                            // loader already took the Request, the result is still cached but
                            // nobody is notified.
                            if (instance.removeListener(listener, req)) {
                                instance.requests.remove(url);
                            }
                        } else {
                            ULog.d(TAG, "No request found for url %s", url);
                        }
                    }
                }
            }
        }
    }

    /** Removes all requests for the specified listener. */
    public static void removeRequests(PreviewListener listener) {
        ULog.v(TAG, "Remove requests for listener %s", listener);
        synchronized (staticLock) {
            if (instance != null) {
                synchronized (instance.lock) {
                    if (!instance.inStandby()) {
                        // The iterator's remove is used so entries can be dropped without breaking
                        // the loop.
                        Iterator<PreviewRequest> reqs = instance.requests.values().iterator();
                        while (reqs.hasNext()) {
                            if (instance.removeListener(listener, reqs.next())) {
                                reqs.remove();
                            }
                        }
                        // Drops the listener's pause entry without unpausing the loader.
                        instance.pauseRequests.remove(listener);
                    }
                }
            }
        }
    }


    /** Returns true if the request has no more listeners. */
    private boolean removeListener(PreviewListener listener, PreviewRequest req) {
        ULog.v(TAG, "Removing %s from %s", listener, req);
        boolean ret = false;
        // Removing a listener that is not registered changes nothing.
        req.listeners.remove(listener);
        if (req.listeners.isEmpty()) {
            ULog.v(TAG, "No more listeners for %s. Removing from request queue.", req.url);

            // A fresh Request equals the queued one because equality is by URL alone.
            LoaderManager.Request reqobj = new LoaderManager.Request(req.url);
            // Has no effect if a loader thread already polled the Request.
            requestQueue.remove(reqobj);
            ret = true;
        }
        return ret;
    }

    /** Loads the preview for url from the SD card cache on a new thread and notifies the listener if found. */
    public static void loadPreviewFromSDCache(final String url, final PreviewListener listener) {
        // Works without the shared instance or its caches; the callback runs on the new thread,
        // and nothing is reported if the file is missing or cannot be decoded.
        if (url != null) {
            new Thread(new Runnable() { public void run() {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(FileSystemCache.getFilename(cacheDir, url));
                    if (bitmap != null) {
                        listener.onPreviewChanged(url, bitmap);
                    }
                } catch (OutOfMemoryError e) {
                    // An OutOfMemoryError only logs, so the listener gets no callback.
                    ULog.w(TAG, "OutOfMemory when trying to load channel %s thumbnail from SD cache.", url);
                }
            }}, "loadPreviewFromSDCache").start();
        }
    }

    /**
     * Converts downloaded or cached bytes to a Bitmap; closing the stream is left to
     * processRequest.
     */
    static final class BitmapTransformer implements LoaderManager.Transformer<InputStream, Bitmap> {
        public Bitmap transform(LoaderManager.Request request, InputStream data) {
            Bitmap result = null;
            try {
                // Returns null when the data cannot be decoded.
                result = BitmapFactory.decodeStream(data);
            } catch (OutOfMemoryError e) {
                // Running out of memory also yields null, which makes processRequest drop the
                // cache entry.
                ULog.w(TAG, "OutOfMemory when trying to decode stream for %s", request.url);
            }
            return result;
        }
    }

    /**
     * Runs on a loader thread once per processed Request, whether or not it succeeded.
     */
    final class RequestProcessedListener implements LoaderManager.OnRequestProcessedListener<Bitmap> {
        public void onRequestProcessed(LoaderManager.Request request, Bitmap bitmap) {
            ULog.v(PreviewManager.TAG, "onRequestProcessed: %s, %s", request, bitmap);
            String url = request.url;
            PreviewRequest req;
            // The lock covers only the cache and map updates, so listener callbacks run without
            // it.
            synchronized (lock) {
                putIntoMemCache(url, bitmap);
                // The entry is removed even on failure, so a later getPreview for the URL queues
                // it again.
                req = requests.remove(url);
            }
            // A failed load notifies nobody.
            if (bitmap != null) {
                if (req != null) {
                    Assert.assertTrue(url.equals(req.url));
                    ULog.v(PreviewManager.TAG, "listeners: %d", req.listeners.size());
                    // Listeners that were garbage-collected are no longer in the weak map; since
                    // req has left requests, no other method can change its listeners during this
                    // loop.
                    Set<PreviewListener> listeners = req.listeners.keySet();
                    for (PreviewListener l : listeners) {
                        ULog.v(PreviewManager.TAG, "Preview loaded for %s %s", url, l);
                        l.onPreviewChanged(url, bitmap);
                    }
                } else {
                    ULog.d(PreviewManager.TAG, "No listener found for %s. Probably removed.", request.url);
                }
            }
        }
    }

    /**
     * Pairs a URL with the listeners waiting for it.
     */
    static class PreviewRequest {
        final String url;
        /**
         * Weak keys, so a pending request does not keep its listeners alive.
         */
        final WeakHashMap<PreviewListener, Void> listeners;
        PreviewRequest(String url, PreviewListener listener) {
            this.url = url;
            this.listeners = new WeakHashMap<PreviewListener, Void>(1);
            this.listeners.put(listener, null);
        }

        @Override
        public String toString() {
            // Reports the listener count instead of the listeners.
            return String.format("PreviewRequest [url=%s, listeners=%s]", url, listeners.size());
        }
    }


    /**
     * The basic listener interface that instances should implement to be notified
     * when preview is loaded for the specified channel.
     *
     * See getPreview for more information.
     * @see PreviewManager#getPreview(String, PreviewListener)
     */
    public interface PreviewListener {

      /**
       * The callback to call when preview for the specified url is loaded in the cache.
       *
       * @param url of the preview
       * @param bitmap the bitmap object.
       */
      public void onPreviewChanged(String url, Bitmap bitmap);
    }


    /** Manages the threads that process requests. */
    static class LoaderManager<R> {
        /**
         * Milliseconds a loader thread sleeps after each wait before polling again.
         */
        private static final int DELAY_BEFORE_RESTART = 250;
        static final String TAG = String.format("PreviewManager.%s", LoaderManager.class.getSimpleName());

        /**
         * Monitor for wait and notifyAll between loader threads and their controllers, separate
         * from the manager's lock.
         */
        final Object lock = new Object();
        /**
         * Volatile because loader threads read it without holding lock.
         */
        volatile boolean paused;
        /**
         * While true the threads keep looping; exit sets it false so they finish.
         */
        volatile boolean standBy = true;
        private final ArrayList<LoaderThread> threads;

        public interface Transformer<I, O> {
            /** Decodes the input stream into wanted type.
             * Closing the input stream is a responsability of the caller! */
            O transform(Request request, I data);
        }

        public interface OnRequestProcessedListener<R> {
            /** Put request in memcache and notify listeners. */
            void onRequestProcessed(Request request, R result);
        }

        /**
         * Threads are created here but started only by start.
         */
        public LoaderManager(int nrThreads, FileSystemCache fsCache, ConcurrentLinkedQueue<Request> requestQueue,
                OnRequestProcessedListener<R> listener, Transformer<InputStream, R> transformer) {
            Preconditions.checkArgument(nrThreads > 0, "nrThreads(%s) must be > 0", nrThreads);
            Preconditions.checkArgument(fsCache != null, "fsCache can't be null");
            Preconditions.checkArgument(requestQueue != null, "requestQueue can't be null");
            Preconditions.checkArgument(listener != null, "listener can't be null");
            Preconditions.checkArgument(transformer != null, "transformer can't be null");
            this.threads = new ArrayList<LoaderThread>(nrThreads);
            for (int i = 0; i < nrThreads; ++i) {
                threads.add(new LoaderThread(fsCache, requestQueue, listener, transformer));
            }
        }

        /**
         * Each thread can be started only once, so start must be called exactly once.
         */
        public void start() {
            synchronized (lock) {
                Assert.assertTrue(!threads.isEmpty());
                for (LoaderThread t : threads) {
                    Assert.assertTrue(t.getState() == Thread.State.NEW);
                    t.start();
                }
            }
        }

        /** All threads will stop working. */
        public void exit() {
            synchronized (lock) {
                Assert.assertTrue(!threads.isEmpty());
                for (LoaderThread t : threads) {
                    // Every thread must already have been started.
                    Assert.assertTrue(t.getState() != Thread.State.NEW);
                }

                // Ends each thread's inner loop after its current request.
                paused = true;

                // Stop waiting/producing.
                standBy = false;
                // Wakes waiting threads so they see the new flags and leave their loops.
                lock.notifyAll();

            }
            // The list is emptied; the threads run on until their loops end.
            threads.clear();
        }

        /**
         * Wakes waiting threads to take new requests; while paused it does nothing and requests
         * stay queued.
         */
        public void resume() {
            synchronized (lock) {
                Assert.assertTrue(!threads.isEmpty());
                if (!paused) {
                    lock.notifyAll();
                }
            }
        }

        /**
         * Pausing takes effect when each thread next checks the flag after its current request;
         * unpausing also wakes waiting threads.
         */
        public void setPaused(boolean paused) {
            synchronized (lock) {
                Assert.assertTrue(!threads.isEmpty());
                this.paused = paused;
                if (!paused) {
                    lock.notifyAll();
                }
            }
        }

        class LoaderThread extends Thread {
            /** The filesystem cache to store/retrieve data from. */
            private final FileSystemCache fsCache;
            private final ConcurrentLinkedQueue<Request> requestQueue;
            private final OnRequestProcessedListener<R> listener;
            private final Transformer<InputStream, R> transformer;

            LoaderThread(FileSystemCache fsCache, ConcurrentLinkedQueue<Request> requestQueue, OnRequestProcessedListener<R> listener,
                    Transformer<InputStream, R> transformer) {
                // The thread id in the name tells the loader threads apart.
                this.setName(String.format("%s-%s-%s", PreviewManager.class.getSimpleName(), LoaderThread.class.getSimpleName(), this.getId()));
                this.fsCache = fsCache;
                this.requestQueue = requestQueue;
                this.listener = listener;
                this.transformer = transformer;
            }

            @Override public void run() {
                // Outer loop runs until exit; the inner loop drains the queue while not paused.
                while (standBy) {
                    while (!paused) {
                        ULog.d(TAG, "Awake.");
                        // Lock-free poll, so two threads never get the same Request.
                        Request req = requestQueue.poll();
                        if (req != null) {
                            processRequest(req);

                        } else {
                            ULog.d(TAG, "No more requests.");
                            // An empty queue sends the thread to wait.
                            break;
                        }
                    }
                    /* Request stack is empty. Sleep. */
                    synchronized (lock) { try {
                        ULog.d(TAG, "Request stack is empty or thread is paused. Waiting.");
                        // Waits only when running and not paused; a paused thread skips the wait
                        // and re-checks every 250 ms.
                        if (standBy && !paused) lock.wait();
                    } catch (final InterruptedException e) {
                        // An interrupt is logged and the loop goes on.
                        ULog.e(TAG, e.getMessage());
                    }}

                    try {
                        sleep(DELAY_BEFORE_RESTART);
                    } catch (InterruptedException e) {
                        ULog.e(TAG, "Interrupted exception", e);
                    }
                }
            }

            /** Get url's inputstream from file or http. */
            private void processRequest(Request request) {
                // Tries the cached file first and otherwise downloads, then decodes and reports
                // the result; the finally block closes the stream and shuts down the client.
                ULog.v(TAG, "processing request: %s", request);
                InputStream is = null;
                HttpClient client = null;
                String url = request.url;
                // A non-null name means fsCache has a file for this URL.
                String filename = fsCache.getFilename(url);
                try {
                    if (filename != null) {
                        ULog.d(TAG, "Loading data from SD card for request %s", request);
                        try {
                            is = new FileInputStream(filename);
                        } catch (final FileNotFoundException e) {
                            // A missing file falls through to a download.
                            ULog.e(TAG, "Error while opening file in cache: " + filename, e);
                        }
                    }
                    if (is == null) {
                        ULog.d(TAG, "Downloading data for request %s", request);
                        // A new client per download, shut down in the finally block.
                        client = new DefaultHttpClient();
                        try {
                            final HttpResponse response = client.execute(new HttpGet(url));

                            HttpEntity entity = response.getEntity();
                            InputStream content = entity.getContent();

                            // prepare to store on filesystem cache
                            filename = fsCache.add(url);
                            // A null name from fsCache.add means the data is not saved, so it is
                            // decoded straight from the network.
                            if (filename == null) {
                                is = content;
                            } else {
                                // The tee writes the bytes to the cache file as the decoder reads
                                // them.
                                try {
                                    is = new TeeInputStream(content,
                                            new FileOutputStream(filename));
                                } catch (IOException e) {
                                    // If the cache file cannot be opened, decoding goes on from
                                    // the network stream alone.
                                    ULog.w(TAG, String.format("Error while opening cache file for writing for request[%s]", filename, request), e);
                                    is = content;
                                }
                            }
                        } catch (ClientProtocolException e) {
                            // Every failure below leaves is null, so data becomes null.
                            ULog.e(TAG, "Error while downloading file for request: " + request, e);
                        } catch (IOException e) {
                            ULog.e(TAG, "Error while downloading file for request: " + request, e);
                        } catch (IllegalStateException e) {
                            ULog.e(TAG, "Error while downloading file for request: " + request, e);
                        } catch (IllegalArgumentException e) {
                            ULog.e(TAG, "Error while downloading file for request: " + request, e);
                        }

                    }

                    R data;
                    if (is != null) {
                        data = transformer.transform(request, is);
                    } else {
                        data = null;
                    }

                    // Drops the cache entry so an undecodable or partly written file is not
                    // reused.
                    if (data == null) {
                        fsCache.remove(request.url);
                    }

                    // Called on failure too, so the manager always clears the URL's
                    // PreviewRequest.
                    listener.onRequestProcessed(request, data);
                } finally {
                    // Closing falls to this method under the Transformer contract.
                    if (is != null) try {is.close();} catch (IOException e) {ULog.d(TAG, "Could not close stream", e);}
                    if (client != null) client.getConnectionManager().shutdown();
                }
            }
        }


        /**
         * Queue token for a URL; equal tokens let removeListener remove a queued entry without
         * holding the original object.
         */
        public static class Request {
            public final String url;

            public Request(String url) {
                this.url = url;
            }

            @Override
            public String toString() {
                return String.format("Request [url=%s]", url);
            }

            @Override
            public int hashCode() {
                // Matches equals, which compares URLs only.
                return 31 + (url == null ? 0 : url.hashCode());
            }

            @Override
            public boolean equals(Object o) {
                // Two Requests are equal when their URLs are equal.
                return (o == this ||
                        (o instanceof Request && url.equals(((Request) o).url)));
            }
        }
    }

    /**
     * Runs on threadPool every 5 s.
     */
    final class StandbyChecker implements Runnable {
        public void run() {
            synchronized (lock) {
                // If the last request came at time t, a check at t+6000 ms with no outstanding
                // requests enters standby, while one at t+4000 ms does not.
                if (lastRequestTimestamp + STANDBY_TIMEOUT_MILLIS < System.currentTimeMillis() && requests.isEmpty()) {
                    standby();
                }
            }
        }
    }

}
