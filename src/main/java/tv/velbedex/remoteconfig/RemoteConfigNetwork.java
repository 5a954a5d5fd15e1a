/*
 * Downloads the remote-config XML over HTTP and hands it to the owning RemoteConfig.
 * getConfigAsync starts a request only when none is pending and none started within the last
 * minute, using a URL built from the current language. The response arrives through the Guava
 * callbacks onSuccess or onFailure. Failures reach Analytics only while the device has a network,
 * and terminate cancels the pending request and blocks delivery of later results.
 */
package tv.velbedex.remoteconfig;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.net.URI;

import javax.inject.Inject;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;

import tv.velbedex.analytics.Analytics;
import tv.velbedex.library.player.impl.GWUtil;
import tv.velbedex.library.player.impl.netty.NettyHttpClient;
import tv.velbedex.velbedex.BuildConfig;
import tv.velbedex.velbedex.DI;
import tv.velbedex.utils.NetworkChecker;

public class RemoteConfigNetwork implements FutureCallback<HttpResponse>
{
	/**
	 * The %s receives GWUtil.getFixedupLanguage(), giving one XML file per language under
	 * /android/.
	 */
	private static final String RC_URL_FMT_STR = BuildConfig.server("http://cdn1.streaming.example") + "/android/%s.xml";
	private static final long CONFIG_DOWNLOAD_TIME_LIMIT_IN_MILLIES = (60*1000);

	final NettyHttpClient client = new NettyHttpClient();
	byte[] xmlData;
	/**
	 * Set by DI.inject in the constructor; doFail reads it, so construction must complete before
	 * any callback runs.
	 */
	@Inject NetworkChecker networkChecker;
	 
	ListenableFuture<HttpResponse> future;
	long configRetrieved = 0;
	RemoteConfig parent;
	boolean terminated;

	public RemoteConfigNetwork(RemoteConfig parent)
	{
		DI.inject(this);
		this.parent = parent;
	}

	public synchronized void getConfigAsync()
	{
		long now = System.currentTimeMillis();
		if (!terminated && (future == null || future.isDone()))
		{
			// configRetrieved records when the last request started, not when one succeeded, so a
			// failed request still holds off retries: with a start at t=0, a call at 30000 ms is
			// skipped and one at 60000 ms proceeds.
			if (configRetrieved == 0 || (now - configRetrieved) >= CONFIG_DOWNLOAD_TIME_LIMIT_IN_MILLIES)
			{
				String locStr = GWUtil.getFixedupLanguage();
				String urlStr = String.format(RC_URL_FMT_STR, locStr);
				future = client.get(URI.create(urlStr));
				// directExecutor runs the callback on whichever thread completes the future.
				Futures.addCallback(future, this, MoreExecutors.directExecutor());
				configRetrieved = now;
			}
		}
	}

	@Override
	public void onSuccess(HttpResponse result)
	{
		if (result.getStatus().getCode() == HttpResponseStatus.OK.getCode())
		{
			ChannelBuffer chn = result.getContent();
			int avail = chn.readableBytes();
			if (avail > 0)
			{
				xmlData = new byte[avail];
				chn.readBytes(xmlData);

				// Holding the same lock as terminate means a result is either delivered before
				// termination or dropped after it.
				synchronized (this) {
					if (!terminated && parent != null) {
						if (!parent.configReceived(xmlData)) {
							// Passing true marks a download that could not be parsed; doFail
							// passes false for HTTP and network failures.
							Analytics.remoteConfigFailure(true);
						}
					}
				}
			}
		}
		else 
		{
			doFail();
		}
	}

	@Override
	public void onFailure(Throwable t) {
		doFail();		
	}

	private synchronized void doFail() {
		if (!terminated && networkChecker.hasNetwork()) {
			Analytics.remoteConfigFailure(false);
		}
	}

	public synchronized void terminate() 
	{
		this.terminated = true;
		if (future != null)
			future.cancel(true);
	}
}
