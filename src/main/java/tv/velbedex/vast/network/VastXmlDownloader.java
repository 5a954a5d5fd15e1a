/*
 * Downloads a VAST document on a background thread, parses it, and delivers the result or an error
 * message to a listener on the thread that created the downloader. startDownload runs at most once
 * and is ignored after stop. stop also suppresses any callback not yet delivered, because each
 * posted callback checks the stopped flag when it runs.
 */
package tv.velbedex.vast.network;

import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import quince.Preconditions;

import tv.velbedex.vast.data.VastData;
import tv.velbedex.vast.parse.VastParser;

public class VastXmlDownloader
{
	private static final String CONTENT_TYPE = "application/x-xml";
	private static final String USER_AGENT = String.format("Apache HTTP Client Android/%s ExampleStream Adap.tv",
	                                                       Build.VERSION.RELEASE);

	private final OkHttpClient httpClient = new OkHttpClient();
	/**
	 * The no-argument Handler binds to the creating thread's Looper, so the constructor must run
	 * on a thread with a Looper, and both callbacks arrive there.
	 */
	private final Handler handler = new Handler();
	private final AdDownloaderListener listener;

	private String url;
	private boolean started;
	private boolean stopped;

	public VastXmlDownloader(String url, AdDownloaderListener listener)
	{
		if (!(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))) {
			this.url = String.format("http://%s", url);
		} else {
			this.url = url;
		}
		this.listener = Preconditions.checkNotNull(listener);
	}

	public void startDownload()
	{
		if (!started && !stopped) {
			started = true;
			new Thread()
			{
				@Override
				public void run()
				{
					obtainVastXml(url);
				}
			}.start();
		}
	}

	public void stop()
	{
		stopped = true;
	}

	private void obtainVastXml(String urlStr)
	{
		try {
			Request request = createRequest(urlStr);
			Response response = httpClient.newCall(request).execute();

			if (response.isSuccessful()) {
				String vastXml = response.body().string();
				successCallback(new VastParser().parse(vastXml));
			} else {
				response.body().close();
				errorCallback("Illegal status code: " + response.code());
			}
		} catch (IOException e) {
			// VastParseException is an IOException, so parse failures land here too; a wrapped XML
			// error reports its cause's message, and a plain parse error reports its own.
			errorCallback((e.getCause() != null) ? e.getCause().getMessage() : e.getMessage());
		}
	}

	private Request createRequest(String url)
	{
		// Braces become %7B and %7D, so ?id={ID} is sent as ?id=%7BID%7D.
		String encodedUrl = url.replace("{", Uri.encode("{")).replace("}", Uri.encode("}"));
		Request.Builder requestBuilder = new Request.Builder();
		requestBuilder.addHeader("User-Agent", USER_AGENT);
		requestBuilder.addHeader("Content-Type", CONTENT_TYPE);
		requestBuilder.url(encodedUrl);
		return requestBuilder.build();
	}

	private void successCallback(final VastData vast)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!stopped) {
					listener.onVastDownloaded(vast);
				}
			}
		});
	}

	private void errorCallback(final String reason)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!stopped) {
					listener.onVastDownloadError(reason);
				}
			}
		});
	}

	public interface AdDownloaderListener
	{
		void onVastDownloaded(VastData vast);
		void onVastDownloadError(String reason);
	}
}
