/*
 * Runs a pool of worker threads that drain a caller-supplied request queue. For each URL a worker
 * opens the file-system cache copy, or downloads it while teeing the bytes into a new cache file.
 * It converts the stream with a Transformer and hands the result, or null, to the listener. The
 * shared lock and the standBy and paused flags coordinate the threads: start launches them once,
 * setPaused and resume wake idle workers, and exit winds them down. start must precede exit.
 */
package tv.velbedex.utils.cache;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Assert;
import tv.velbedex.list.utils.TeeInputStream;
import tv.velbedex.utils.FileSystemCache;

final class LoaderManager<R> {
	private static final Logger logger = LoggerFactory.getLogger(LoaderManager.class);
	/**
	 * Each worker sleeps this many milliseconds after every wait before it checks the flags and
	 * the queue again.
	 */
	private static final int DELAY_BEFORE_RESTART = 250; // ms
	
	/**
	 * A request's identity is its URL alone, since equals and hashCode look only at url, so two
	 * requests for the same URL are equal. hashCode maps a null url to 0.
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
			final int prime = 31;
			int result = 1;
			result = prime * result + ((url == null) ? 0 : url.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this ||
				   (obj instanceof Request && url.equals(((Request) obj).url));
		}
	}
	
	public static interface OnRequestProcessedListener<R> {
		public void onRequestProcessed(Request request, R result);
	}
	
	public static interface Transformer<I, O> {
		O transform(Request request, I in);
	}
	
	/**
	 * The lock object is used both for wait/notifyAll and to serialise the control methods. The
	 * flags are volatile so workers see changes made outside their synchronized block. standBy
	 * stays true until exit, and paused stops workers from draining the queue.
	 */
	final Object lock = new Object();
	volatile boolean standBy = true;
	volatile boolean paused;

	private final ArrayList<LoaderThread> threads;

	/**
	 * Every thread shares one HttpClient, cache, queue, listener and transformer. The threads are
	 * only created here; none runs until start. A count of 0 or less, or any null argument, throws
	 * IllegalArgumentException.
	 */
	public LoaderManager(int nrThreads, FileSystemCache fsCache, ConcurrentLinkedQueue<Request> requestQueue,
						 OnRequestProcessedListener<R> listener, Transformer<InputStream, R> transformer) {
		Preconditions.checkArgument(nrThreads > 0, "nrThreads(%s) must be > 0", nrThreads);
		Preconditions.checkArgument(fsCache != null, "fsCache can't be null");
		Preconditions.checkArgument(requestQueue != null, "requestQueue can't be null");
		Preconditions.checkArgument(listener != null, "listener can't be null");
		Preconditions.checkArgument(transformer != null, "transformer can't be null");
		
		// The connection manager is thread-safe because all the workers issue requests through
		// this single client.
		final HttpClient httpClient = createHttpClient();
		threads = new ArrayList<LoaderThread>(nrThreads);
		for (int i = 0; i < nrThreads; i++)
			threads.add(new LoaderThread(httpClient, fsCache, requestQueue, listener, transformer));
	}
	
	public void start() {
		synchronized (lock) {
			Assert.assertTrue(!threads.isEmpty());
			for (LoaderThread thread : threads) {
				// A Thread can start only once, so a second call to start trips this assertion.
				Assert.assertTrue(thread.getState() == Thread.State.NEW);
				thread.start();
			}
		}
	}

	/**
	 * Clearing standBy and notifying lets each waiting worker leave wait, skip the drain loop and
	 * sleep once, after which the outer loop ends. A worker that is in the middle of a request
	 * finishes it first. Once the list is cleared, any later call to the control methods fails its
	 * non-empty assertion.
	 */
	public void exit() {
		synchronized (lock) {
			Assert.assertTrue(!threads.isEmpty());
			for (LoaderThread thread : threads) {
				Assert.assertTrue(thread.getState() != Thread.State.NEW);
			}
			paused = true;
			standBy = false;
			lock.notifyAll();
		}
		threads.clear();
	}
	
	/**
	 * Wakes workers blocked in wait so they poll newly queued requests. While paused it does
	 * nothing.
	 */
	public void resume() {
		synchronized (lock) {
			Assert.assertTrue(!threads.isEmpty());
			if (!paused) {
				lock.notifyAll();
			}
		}
	}

	public void setPaused(boolean paused) {
		synchronized (lock) {
			Assert.assertTrue(!threads.isEmpty());
			this.paused = paused;
			// Unpausing wakes waiting workers. A pause takes effect only when each worker next
			// checks the flag, after its current request.
			if (!paused) {
				lock.notifyAll();
			}
		}
	}
	
	private static HttpClient createHttpClient() {
		final HttpParams params = new BasicHttpParams();
		
		final SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
	}
	
	class LoaderThread extends Thread {
		private final HttpClient httpClient;
		private final FileSystemCache fsCache;
		private final ConcurrentLinkedQueue<Request> requestQueue;
		private final Transformer<InputStream, R> transformer;
		private final OnRequestProcessedListener<R> listener;
		
		LoaderThread(HttpClient httpClient, FileSystemCache fsCache, ConcurrentLinkedQueue<Request> requestQueue,
				OnRequestProcessedListener<R> listener, Transformer<InputStream, R> transformer) {
			
			// getId is the thread id, so each name is unique, for example
			// "PreviewManager-LoaderThread-42".
			setName(String.format("%s-%s-%s", PreviewManager.class.getSimpleName(), LoaderThread.class.getSimpleName(), getId()));
			
			this.httpClient = httpClient;
			this.fsCache = fsCache;
			this.requestQueue = requestQueue;
			this.listener = listener;
			this.transformer = transformer;
		}
		
		@Override
		public void run() {
			// Each pass drains the queue until it is empty or paused, then waits for a notify,
			// then sleeps DELAY_BEFORE_RESTART before looking at the flags again.
			while (standBy) {
				while (!paused) {
					logger.debug("Awake.");
					final Request request = requestQueue.poll();
					if (request == null) {
						logger.debug("No more requests.");
						break;
					}
					
					processRequest(request);
				}
				
				try {
					synchronized (lock) {
						logger.debug("Request stack is empty or thread is paused. Waiting.");
						// The worker waits only while it is running and unpaused. A paused worker
						// skips the wait and instead rechecks every 250 ms through the sleep
						// below.
						if (standBy && !paused)
							lock.wait();
					}
				} catch (InterruptedException e) {
					logger.warn("", e);
				}
				
				try {
					sleep(DELAY_BEFORE_RESTART);
				} catch (InterruptedException e) {
					logger.warn("", e);
				}
			}
		}
		
		/**
		 * An absent result is forwarded as null, so the listener is called for every request that
		 * is polled.
		 */
		private void processRequest(Request request) {
			final Optional<R> preview = processRequest(request, request.url);
			
			listener.onRequestProcessed(request, preview.orNull());
		}
		
		/**
		 * The cached file is tried first. On a cache miss or a failed open the URL is downloaded,
		 * and the result is removed from the cache whenever no value comes back.
		 */
		private Optional<R> processRequest(Request request, String url) {
			logger.trace("processing request: {}", request);

			InputStream inStream = null;
			String filename = fsCache.getFilename(url);
			
			try {
				if (filename != null) {
					logger.trace("Loading data from SD card for request {}", request);					
					try {
						inStream = new FileInputStream(filename);
					} catch (FileNotFoundException e) {
						logger.error("Error while opening file in cache: {}", filename, e);
					}
				}
				
				if (inStream == null) {
					logger.trace("Downloading data for request {}", request);
					
					try {
						HttpResponse response = httpClient.execute(new HttpGet(url));
						final HttpEntity entity = response.getEntity();
						final InputStream netIS = entity.getContent();
						
						// add supplies the file to write this URL to. When it returns null, the
						// network stream is used without caching.
						filename = fsCache.add(url);
						if (filename != null) {
							try {
								// The tee copies bytes to the cache file as the transformer reads
								// them, so the file holds only as much as was consumed.
								inStream = new TeeInputStream(netIS, new FileOutputStream(filename));
							} catch (IOException e) {
								logger.warn("Error while opening cache file ({}) for writing for {}", filename, request, e);
								inStream = netIS;
							}
						} else {
							inStream = netIS;
						}
						
					} catch (ClientProtocolException e) {
						logger.error("Error while downloading file for {}", request, e);
					} catch (IOException e) {
						logger.error("Error while downloading file for {}", request, e);
					} catch (IllegalStateException e) {
						logger.error("Error while downloading file for {}", request, e);
					} catch (IllegalArgumentException e) {
						logger.error("Error while downloading file for {}", request, e);
					}
				}
	
				Optional<R> preview = Optional.fromNullable(
						(inStream == null) ? null : transformer.transform(request, inStream));
				
				// With no stream or a null transform, the cache entry is dropped so a partial or
				// undecodable file is not read next time.
				if (!preview.isPresent()) {
					fsCache.remove(url);
				}
				
				return preview;

			} finally {
				// The finally block closes whichever stream was opened, on every path, including
				// when the transformer throws.
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						logger.warn("Could not close stream", e);
					}
				}
			}
		}
	}

}
