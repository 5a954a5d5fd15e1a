/*
 * Waits for a delay on its own monitor, then tells the handler to restart the client unless it was
 * canceled first; cancel() wakes the wait early.
 */
package velbedex.bc.rtmp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RTMPReconnectTimer extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(RTMPReconnectTimer.class);

    private RTMPConnectionHandler mConnectionHandler;
    private long                mDelayMs;
    private volatile boolean    mCancelled;

    /**
     * @param delay in ms
     */
    RTMPReconnectTimer(RTMPConnectionHandler connectionHandler, long delay) {
        mConnectionHandler  = connectionHandler;
        mDelayMs            = delay;
        mCancelled          = false;
    }

    @Override
    public void run() {
        super.run();
        // A negative delay is clamped to 0, and a zero delay skips the wait, so the callback fires
        // at once.
        if(mDelayMs < 0) {
            mDelayMs = 0;
            logger.warn("  Reconnect timer delay is invalid ({})! It has been set to 0." , mDelayMs);
        }
        synchronized(this) {
            try {
                if (mDelayMs > 0) {
                    wait(mDelayMs);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // cancel() sets the flag before notifying, so even a notify that arrives before wait()
        // starts still stops the callback once the delay ends.
        if(!mCancelled) {
            mConnectionHandler.reconnectTimerFinished();
            mConnectionHandler = null;
        }
    }

    public void cancel() {
        mCancelled = true;
        synchronized (this) {
            notifyAll();
        }
    }
}
