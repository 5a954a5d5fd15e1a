package tv.velbedex.adaptv;

import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Base class contains the logic for getting asynchronous communication done
 *
 * @param <T> decoded data type
 */
public abstract class DownloaderBase<T> {

	/**
	 * GetterThread makes at most this many httpCall attempts and stops at the first non-null
	 * result.
	 */
	static final int MAX_RETRY_COUNT = 3;
	private static final int CONNECTION_TIMEOUT_MILLISECS = 10000;
	/**
	 * 3*60*1000 = 180000 ms, so a stalled read can take three minutes, against ten seconds to
	 * connect.
	 */
	private static final int SOCKET_TIMEOUT_MILLISECS = 3*60*1000;
	private static final String CONTENT_TYPE_OTHER = "text/plain";

	protected String contentType;

	/**
	 * The ad data passed to download().
	 */
	protected AdData adData;

	/**
	 * The listener instance to get the results (to avoid polling and multithreading issues).
	 */
	protected AdDownloaderListener listener;

	/**
	 * The status of the downloader, as passed to status listeners
	 */
	private volatile DownloadStatus status=DownloadStatus.WAITING;

	/**
	 * The asynchronous task itself.
	 */
	private GetterThread getterThread;

    /**
     * contentType starts as text/plain and is sent as the Content-Type header of every GET, so a
     * subclass must change it before download().
     */
    protected DownloaderBase(AdDownloaderListener adDownloadListener) {
        this.listener = adDownloadListener;
        contentType = CONTENT_TYPE_OTHER;
    }

	protected synchronized void download(AdData data) {
		ALog.d(ALogConfig.LOG_DOWNLOADER, "download...");

		// No line-up request if the last wasn't finished!
		if (status == DownloadStatus.STARTED) {
			ALog.e(ALogConfig.LOG_DOWNLOADER, "status? " + status.toString());
			return;
		}
		// adData is set before getUrl() runs, so an implementation can build the URL from the new
		// data.
		adData = data;
		// Set before the thread starts, so a second download() call is already rejected.
		status = DownloadStatus.STARTED;
		URL url = this.getUrl();
		this.getterThread = new GetterThread(url);
		this.getterThread.start();
	}

	abstract URL getUrl();

	/**
	 * Processes the downloaded data object.
	 * A result code other than None means an error.
	 */
    abstract AdCallbackResult process(final T data);

	/**
	 * Returns the Apache compatible data structure, that contains the entity to process
	 * @param entity The Apache Http client's response data
	 */
    abstract T preprocessData(final HttpEntity entity);

	public DownloadStatus getDownloadStatus() { return status; }

	private synchronized void setStatusFrom(GetterThread worker, DownloadStatus newStatus) {
		if (getterThread == worker)
			status = newStatus;
	}

    /**
     * Performs an HTTP Call to the given url and returns the preprocessed
     * response data, or null on failure.
     *
     * @param url
     */
	private T httpCall(final URL url) {
		ALog.d(ALogConfig.LOG_DOWNLOADER, "httpCall...");
		T data = null;

		// A fresh client per attempt; the finally block shuts it down on success and failure
		// alike.
		DefaultHttpClient defaultHttpClient = new DefaultHttpClient();

		try {
            ALog.d(ALogConfig.LOG_DOWNLOADER, url.toString());

			// set timeout params
			HttpParams params = defaultHttpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT_MILLISECS);
			HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MILLISECS);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			String userAgent = String.format("Apache HTTP Client Android/%s Velbedex Adap.tv", Build.VERSION.RELEASE);
			params.setParameter(CoreProtocolPNames.USER_AGENT, userAgent);

			HttpResponse response = null;
			try {

                // Encode curly braces in the URL
                String urlstr = url.toString().replace("{", Uri.encode("{")).replace("}", Uri.encode("}"));
				// HttpGet parses the string as a URI, and literal braces make it throw
				// IllegalArgumentException, so they are sent percent-encoded.
				HttpGet httpget = new HttpGet(urlstr);

                httpget.addHeader("Content-Type", contentType);

				response = defaultHttpClient.execute(httpget);
			} catch (ClientProtocolException e) {
				ALog.e(ALogConfig.LOG_DOWNLOADER, "", e);
			} catch (UnknownHostException e) {
				ALog.e(ALogConfig.LOG_DOWNLOADER, "", e);
			} catch (IOException e) {
				ALog.e(ALogConfig.LOG_DOWNLOADER, "", e);
			} catch (IllegalArgumentException e) {
				ALog.e(ALogConfig.LOG_DOWNLOADER, "illegal argument exception", e);
			}

			// Every transport exception above leaves response null, so all of them end up as one
			// COMMUNICATION_ERROR.
			if (response == null) {
				ALog.e(ALogConfig.LOG_DOWNLOADER, "HTTP response is null.");
				throw new AdapTVGetException(AdapTVGetException.ErrorCode.COMMUNICATION_ERROR);
			}

			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
            ALog.d(ALogConfig.LOG_DOWNLOADER, "Response status line/code: " + statusLine + "/" + statusCode);

			HttpEntity entity = response.getEntity();
			if (entity == null) {
				ALog.e(ALogConfig.LOG_DOWNLOADER, "Entity is null");
				throw new AdapTVGetException(AdapTVGetException.ErrorCode.COMMUNICATION_ERROR);
			}

			long contentLength = entity.getContentLength();
            ALog.d(ALogConfig.LOG_DOWNLOADER, "Content length: " + contentLength);
			// Only 200 is accepted. A zero length fails; a negative length (unknown) is only
			// logged.
			if (statusCode == HttpStatus.SC_OK) {
				// 200
				if (contentLength == 0) {
					ALog.e(ALogConfig.LOG_DOWNLOADER, "HTTP response length is zero.");
					throw new AdapTVGetException(AdapTVGetException.ErrorCode.COMMUNICATION_ERROR);
				} else {
					if (contentLength < 0)
						ALog.w(ALogConfig.LOG_DOWNLOADER, "HTTP response content length: " + contentLength);
				}
			} else {
				ALog.e(ALogConfig.LOG_DOWNLOADER, "Illegal status code " + statusCode + ". call() returning with success=false.");
				throw new AdapTVGetException(AdapTVGetException.ErrorCode.COMMUNICATION_ERROR);
			}

			data = preprocessData(entity);

            ALog.v(ALogConfig.LOG_DOWNLOADER, data + "");
			if (data == null)
				throw new AdapTVGetException(AdapTVGetException.ErrorCode.COMMUNICATION_ERROR);

			// Runs after preprocessData so the body is read first; a failure here is only logged,
			// and data is still returned.
			try {
				entity.consumeContent();
			} catch (IOException e) {
				ALog.e(ALogConfig.LOG_DOWNLOADER, e.toString());
			}

		} catch (AdapTVGetException ae) {
			ALog.e(ALogConfig.LOG_DOWNLOADER, "AdapTVGetException", ae);
			// The listener gets ERROR for every failed attempt, even when a later retry succeeds;
			// status itself is not changed here.
			listener.downloadStatusChanged(DownloadStatus.ERROR, ae.errorCode.toString());
			return null;
		} finally {
			defaultHttpClient.getConnectionManager().shutdown();
		}

		return data;
	}

	private class GetterThread extends Thread {

		URL url;
		T downloadedData;

        public GetterThread(URL url) {
			this.url = url;
		}

		public void run() {
            ALog.d(ALogConfig.LOG_DOWNLOADER, "GetterThread.run");
			// Attempts run back to back with no delay; the loop does not check the interrupt flag.
			for (int i=0; i<MAX_RETRY_COUNT; ++i)
				if ((downloadedData = httpCall(url)) != null)
					break;

			if (downloadedData == null) {
				String message = "Maximum retry count reached, without valid response";
				ALog.e(ALogConfig.LOG_DOWNLOADER, message);

				setStatusFrom(this, DownloadStatus.ERROR);
				listener.downloadStatusChanged(DownloadStatus.ERROR, message);
			} else {
				// process() and all listener callbacks run on this worker thread, not on the
				// thread that called download().
				AdCallbackResult result = process(downloadedData);
				// process() must not return null.
				if (result.code == AdCallbackResult.AdErrorCode.None) {
					setStatusFrom(this, DownloadStatus.FINISHED);
					listener.downloadStatusChanged(DownloadStatus.FINISHED, "");
				} else {
					setStatusFrom(this, DownloadStatus.ERROR);
					listener.downloadStatusChanged(DownloadStatus.ERROR, result.description);
				}
			}
		}
	}

    abstract void dumpData(final T data);

	/**
	 * Status goes back to WAITING at once, so download() can start again while the old thread may
	 * still set FINISHED or ERROR later.
	 */
	public void stop() {
		if (getterThread != null)
			getterThread.interrupt();
		status = DownloadStatus.WAITING;
	}

	/**
	 * Interface that must be implemented by the parent (user) of the class, to receive
	 * for asynchronous results.  The callback function is downloadStatusChanged method.
	 * The function should be checked for the status change.
	 */
	public interface AdDownloaderListener {
		void downloadStatusChanged(DownloadStatus newStatus, String message);
	}

	/**
	 * Possible status of the downloader class. The main point is if the download
	 * is FINISHED or there is an ERROR occured.
	 */
	public enum DownloadStatus {WAITING, STARTED, FINISHED, ERROR}
}
