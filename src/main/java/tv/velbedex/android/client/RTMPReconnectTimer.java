package tv.velbedex.android.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A one-shot thread that waits the delay, then calls reconnectTimerFinished unless it was
 * cancelled.
 */
public class RTMPReconnectTimer extends Thread
{
	private static final Logger logger = LoggerFactory.getLogger(RTMPReconnectTimer.class);

	//
	// Constants
	//

	private static final int DEFAULT_DELAY = 0;

	//
	// Variables
	//

	private long mDelayMs;
	private RTMPConnectionHandler mConnectionHandler;
	private volatile boolean mCancelled;

	//
	// Constructors
	//

	/**
	 * Create a Reconnect timer with no delay for a connection handler
	 *
	 * @param handler
	 */
	public RTMPReconnectTimer(final RTMPConnectionHandler handler)
	{
		this(handler, DEFAULT_DELAY);
	}

	/**
	 * Create a Reconnect timer with delay for a connection handler
	 *
	 * @param handler
	 * @param delay
	 */
	public RTMPReconnectTimer(final RTMPConnectionHandler handler, final long delay)
	{
		this.mConnectionHandler = handler;
		this.mDelayMs = delay;
		this.mCancelled = false;
	}

	//
	// Thread Overrides
	//

	@Override
	public void run() {
		super.run();

		Long startTime = System.currentTimeMillis();
		Long requiredTime = mDelayMs;

		// defensive re-save
		if (mDelayMs < 0L) {
			logger.warn("  Reconnect timer delay is invalid ({})! It has been set to 0.", Long.valueOf(mDelayMs));
			mDelayMs = DEFAULT_DELAY;
		}

		synchronized (this) {
			try {
				// The notifyAll in cancel ends this wait early. mCancelled is checked afterwards,
				// so a cancelled timer never calls the handler.
				if (mDelayMs > 0L) {
					wait(mDelayMs);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		if (!this.mCancelled){
			this.mConnectionHandler.reconnectTimerFinished();
			this.mConnectionHandler = null;
			Long currentTime = System.currentTimeMillis();
		}
	}

	//
	// Public API
	//

	/**
	 * Cancel timer
	 */
	public void cancel() {
		// The flag is set before notifying, so the woken thread sees the cancellation.
		this.mCancelled = true;
		synchronized (this) {
			this.notifyAll();
		}
	}
}
