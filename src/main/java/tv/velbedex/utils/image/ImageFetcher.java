/*
 * Runs a fixed pool of worker threads that drain a shared request queue. Each worker loads a url
 * from the file cache, or else downloads it with OkHttp while copying it into the cache, then
 * decodes it and hands the result, or null, to a listener. The threads share the running and
 * paused flags and wait on one lock. start must precede shutdown, and after shutdown the thread
 * list is empty, so no other control method may be called.
 */
package tv.velbedex.utils.image;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Preconditions;

import tv.velbedex.android.Assert;
import tv.velbedex.list.utils.TeeInputStream;
import tv.velbedex.utils.FileCache;

final class ImageFetcher<R> {
	private static final Logger logger = LoggerFactory.getLogger(ImageFetcher.class);

	private final ArrayList<FetchThread> threads;
	/**
	 * Monitor that idle workers wait on; every notifyAll in this class is issued while holding it.
	 */
	final Object lock = new Object();
	volatile boolean running = true;
	/**
	 * While paused, workers stop taking requests and, instead of waiting, recheck every
	 * POLL_INTERVAL_MS.
	 */
	volatile boolean paused;
	private static final int POLL_INTERVAL_MS = 250;


	public ImageFetcher(final int nrThreads,
			final FileCache fsCache,
			final ConcurrentLinkedQueue<ImageRequest> requestQueue,
			final ResultListener<R> listener,
			final Decoder<InputStream, R> transformer) {

		Preconditions.checkArgument(nrThreads > 0, "nrThreads(%s) must be > 0", nrThreads);
		Preconditions.checkArgument(fsCache != null, "fsCache can't be null");
		Preconditions.checkArgument(requestQueue != null, "requestQueue can't be null");
		Preconditions.checkArgument(listener != null, "listener can't be null");
		Preconditions.checkArgument(transformer != null, "transformer can't be null");

		final OkHttpClient client = new OkHttpClient();

		/* instantiate all the threads */
		threads = new ArrayList<FetchThread>(nrThreads);
		for (int i = 0; i < nrThreads; ++i) {
			threads.add(new FetchThread(client, fsCache, requestQueue, listener, transformer));
		}
	}

	public final void start() {
		synchronized (lock) {
			Assert.assertTrue(!this.threads.isEmpty());
			for (FetchThread thread : threads) {
				Assert.assertTrue(thread.getState() == Thread.State.NEW);
				thread.start();
			}
		}
	}

	/**
	 * Does not join the threads: each finishes its current request, wakes or ends its sleep, and
	 * exits once it sees running false.
	 */
	public final void shutdown() {
		synchronized (lock) {
			Assert.assertTrue(!this.threads.isEmpty());
			for (FetchThread thread : threads) {
				/* be sure to call start() first */
				Assert.assertTrue(thread.getState() != Thread.State.NEW);
			}
			this.paused = true;
			this.running = false;
			lock.notifyAll();
		}
		// Cleared outside the lock; afterwards the emptiness assertions in start, resume and
		// setPaused fail.
		threads.clear();
	}

	/**
	 * Only wakes idle workers, for instance after a request is queued; it leaves the paused flag
	 * unchanged.
	 */
	public final void resume() {
		synchronized (lock) {
			Assert.assertTrue(!this.threads.isEmpty());
			if (!this.paused) {
				lock.notifyAll();
			}
		}
	}

	public final void setPaused(boolean paused) {
		synchronized (lock) {
			Assert.assertTrue(!this.threads.isEmpty());
			this.paused = paused;
			if (!this.paused) {
				lock.notifyAll();
			}
		}
	}

	public interface ResultListener<R> {
		void onResult(ImageRequest request, R r);
	}

	public interface Decoder<I, O> {
		O decode(ImageRequest request, I input);
	}

	/**
	 * Requests are equal when their urls are equal, which lets a freshly built request remove a
	 * queued one by url.
	 */
	public static class ImageRequest {
		public final String url;

		public ImageRequest(final String url) {
			this.url = url;
		}

		@Override
		public String toString() {
			return String.format("Request [url=%s]", url);
		}

		@Override
		public int hashCode() {
			// Example: a null url hashes to 31, and any other url to 31 plus its hashCode.
			int result = 31;
			result += (url == null) ? 0 : url.hashCode();
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;

			return ((obj instanceof ImageRequest) && url.equals(((ImageRequest) obj).url));
		}
		
	}
	
	class FetchThread extends Thread {
		private final FileCache cache;
		private final ConcurrentLinkedQueue<ImageRequest> queue;
		private final OkHttpClient client;
		private final ResultListener<R> listener;
		private final Decoder<InputStream, R> decoder;

		FetchThread(final OkHttpClient client,
				final FileCache cache,
				final ConcurrentLinkedQueue<ImageRequest> queue,
	    		final ResultListener<R> listener,
	    		final Decoder<InputStream, R> decoder) {
			// Gives names such as PreviewManager-FetchThread-12, the number being this thread's
			// id.
			setName(String.format("%s-%s-%s", PreviewManager.class.getSimpleName(), FetchThread.class.getSimpleName(), getId()));

			this.client = client;
			this.cache = cache;
			this.queue = queue;
			this.listener = listener;
			this.decoder = decoder;
		}
		
		@Override
		public void run() {
			ImageRequest request;

			while (ImageFetcher.this.running) {
				while (!ImageFetcher.this.paused) {
					request = queue.poll(); // this is thread safe :)
					if (request == null) {
						break;
					}

					process(request);
				}

				try {
					synchronized (ImageFetcher.this.lock) {
						// Rechecked under the lock so that a notifyAll from setPaused or shutdown
						// issued after the drain is not missed; paused workers skip the wait and
						// only sleep.
						if (ImageFetcher.this.running && !ImageFetcher.this.paused) {
							ImageFetcher.this.lock.wait();
						}
					}
				} catch (InterruptedException e) {
					logger.warn("", e);
				}
				try {
					// Every pass ends with this sleep, so a woken worker starts draining at least
					// 250 ms later; interrupts are logged and the loop goes on.
					sleep(POLL_INTERVAL_MS);
				} catch (InterruptedException e) {
					logger.warn("", e);
				}
			}
		}

		private void process(final ImageRequest request) {
			Optional<R> decoded = fetch(request, request.url);

			// The listener is also called with null when loading or decoding failed.
			listener.onResult(request, decoded.orNull());
		}

		private Optional<R> fetch(ImageRequest request, String url) {
			final String fileName = cache.getPath(url);
			InputStream is = null;
			Optional<R> decoded;
			try {
				// A cached file is tried first; if it vanished after getPath, the stream stays
				// null and the url is downloaded instead.
				if (fileName != null) {
					try {
						is = new FileInputStream(fileName);
					} catch (FileNotFoundException e) {
						// it should not occur, but theoretically may occur if cache is
						// full and we erase something, while we hold a reference
						logger.error("Error while opening file in cache: {}", fileName, e);
					}
				}

				if (is == null) {
					try {
						Request httpRequest = new Request.Builder()
							.url(url)
							.build();
						is = client.newCall(httpRequest).execute().body().byteStream();

						// cater to situation when storeStream is null
						final String storedFileName = cache.store(url);
						// When the cache hands out a file name, the download is written to that
						// file as the decoder reads it, so the cache fills in the same pass.
						if (storedFileName != null) {
							try {
								// store the downloaded data in the cache file while it is read
								is = new TeeInputStream(
									is, new FileOutputStream(storedFileName));
							} catch (IOException e) {
								logger.warn("Error while opening cache file ({}) for writing for {}",
										storedFileName, request, e);
								// don't reset is as the download has already been done without storing it
							}
						}
					} catch (IOException e) {
						logger.error("Error while downloading file for {}", request, e);
					}
				}

				decoded = Optional.fromNullable(is != null ? decoder.decode(request, is) : null);
				// invalidate entry if not found
				if (!decoded.isPresent()) {
					// A missing or undecodable image removes the url's entry from the cache.
					cache.remove(url);
				}
			} finally {
				// Closed on every path, including a decode that threw.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						logger.warn("Could not close stream", e);
					}
				}
			}
			return decoded;
		}
	}
}
