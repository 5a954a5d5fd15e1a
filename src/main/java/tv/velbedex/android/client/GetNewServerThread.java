/*
 * Runs on its own thread to ask the gateway for a new RTMP server and pass the result to the
 * connection handler. After an optional initial delay it loops. Each pass sends the current
 * server, when it is not empty, to GetServerCall and parses the returned RTMP URL. If both host
 * and path are present, it reports the host through onNewServer and the loop ends. Gateway errors
 * go to onSessionOrChannelError or onNewServerError, and the loop tries again. Every pass,
 * including the successful one, sleeps for the retry interval before cancel's volatile flag is
 * tested.
 */
package tv.velbedex.android.client;

import android.net.Uri;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Strings;

import tv.velbedex.gateway.GetServerCall;

public class GetNewServerThread extends Thread {
	
	private static final int DEFAULT_RETRY_INTERVAL_TIME_MS = 5000;
	
	private static final Logger logger = LoggerFactory.getLogger(GetNewServerThread.class);
	
	private int mDelay;
	private int mRetryInterval;
	
	private volatile boolean mCancelled = false;
	
	private final String sessionId;
	private final String channelId;
	
	private RTMPConnectionHandler mConnectionHandler;
	
	
	
	public GetNewServerThread(int delay, int retryInterval, RTMPConnectionHandler connectionHandler, String sessionId, String channelId)
	{
		mConnectionHandler = connectionHandler;
		mDelay = delay;
		mRetryInterval = retryInterval;
		this.sessionId = sessionId;
		this.channelId = channelId;
		// Intervals below 5000 ms are rejected, so the loop makes at most one gateway call per
		// five seconds.
		if(mRetryInterval < DEFAULT_RETRY_INTERVAL_TIME_MS) {
			throw new RuntimeException("Retry interval must be greater than " + DEFAULT_RETRY_INTERVAL_TIME_MS + " ms!");
		}
	}
	
	public GetNewServerThread(RTMPConnectionHandler connectionHandler, String sessionId, String channelId)
	{
		this(0, DEFAULT_RETRY_INTERVAL_TIME_MS, connectionHandler, sessionId, channelId);
	}
	
	
	/**
	 * run waits with Thread.sleep, not wait, so cancelling takes effect at the next loop test,
	 * once the current call and sleep have finished.
	 */
	public void cancel() {
		mCancelled = true;
		synchronized (this) {
			notifyAll();
		}
	}
	
	@Override
	public void run() {
		boolean success = false;
		
		if (mDelay != 0) {
			try {
				Thread.sleep(mDelay);
			} catch (InterruptedException e) {
			}
		}
		
		// Read once before the loop, so every retry sends the same old server, and the equality
		// warning compares against that value.
		String oldRtmpServer = mConnectionHandler.getRtmpSession().getFlashServer();
		while (!success && !mCancelled) {

			try {
				Optional<String> oldRtmpServerToGetServerCall;
				if (!Strings.isNullOrEmpty(oldRtmpServer)){
					oldRtmpServerToGetServerCall = Optional.of(oldRtmpServer);
				}
				else {
					oldRtmpServerToGetServerCall = Optional.<String>absent();
				}
				Uri uri = Uri.parse(new GetServerCall().getServer( channelId, sessionId, oldRtmpServerToGetServerCall ).rtmpUrl);

				final String host = uri.getHost();
				final String path = uri.getPath();
				
				if (host != null && path != null) {
					success = true;
					if (host.equals(oldRtmpServer)) {
						logger.warn("  new server equals old server! (old:'{}', new:'{}')", oldRtmpServer, host);
					}
					
					if(mConnectionHandler != null) {
						mConnectionHandler.onNewServer(host);
					}
				}
				
			} catch (GetServerCall.GetServerCallException e) {
				switch(e.getErrorCode()){
				case InvalidResponse:
					switch(e.getMessageToken()){
					case GetServerCallerrorMissingChannelOrSession:
						logger.warn("Session or Channel error! messageToken: {} \n Non existing Channel maybe?", e.getMessageToken().toString());
						mConnectionHandler.onSessionOrChannelError();
						break;
					default:
						logger.warn("  Unable to get new server: {}", e.getMessageToken());
						if(mConnectionHandler != null){
							mConnectionHandler.onNewServerError();
						}
						break;
					}
					break;
					
				default:
					logger.warn("  Unable to get new server: {}", e.toString());
					if(mConnectionHandler != null) {
						mConnectionHandler.onNewServerError();
					}
					break;
				}
			}
			
			try {
				Thread.sleep(mRetryInterval);
			} catch (InterruptedException e) {
				logger.info("", e);
			}
		}
	}
}
