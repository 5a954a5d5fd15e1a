/*
 * Background thread that polls SD card free space every interval and tells an SDCardListener when
 * the reading crosses the low limit or the out-of-space limit. Each reading is compared with the
 * previous one, so each callback fires once per crossing rather than on every poll. start begins
 * the loop, and cancel ends it.
 */
package tv.velbedex.velbedex.helper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Utils;

public class SDCardHelper extends Thread {
	
	private final static Logger logger = LoggerFactory.getLogger(SDCardHelper.class);
	
	private long limit = 50*1024*1024, outLimit = 20*1024*1024;

	private volatile boolean running = true;
	private final Object lock = new Object();

	private long interval = 2000l;
	
	/**
	 * Starting at Long.MAX_VALUE makes a first reading already below a limit count as a downward
	 * crossing, while a first reading above the low limit sends no onFreeSpaceEnough.
	 */
	private long lastFreeSpace = Long.MAX_VALUE;
	
	private SDCardListener listener;
	
	public interface SDCardListener {
		void onFreeSpaceLow(long bytesLeft);
		
		void onFreeSpaceEnough(long bytesLeft);
		
		void onOutOfSpace();
	}
	
	public SDCardHelper(SDCardListener listener) {
		super("sdcard_watcher");
		this.listener = listener;
	}
	
	public void setLowLimit(long limit) {
		this.limit = limit;
	}
	
	public void setQueryInterval(int intervalMilliseconds) {
		this.interval = intervalMilliseconds;
	}
	
	@Override
	public void run() {
		logger.debug("watcher started");

		while(running) {
			try {
				synchronized(lock) {
					lock.wait(interval);
				}
			} catch (InterruptedException e) {
				logger.error("",e);
			}

			if(running && Utils.sdCardPresent()) {
				long freeBytes = BroadcasterUtils.getSDCardFreeSpace();
				logger.debug("check free space: {}, limit: {}",freeBytes, limit);
				// With the defaults of 50 MiB and 20 MiB, a drop from 60 MiB to 15 MiB in one poll
				// fires onFreeSpaceLow and onOutOfSpace together. A later rise to 30 MiB fires
				// nothing, and only a reading of 50 MiB or more fires onFreeSpaceEnough.
				if(freeBytes < limit && lastFreeSpace >= limit) {
					logger.debug("  free space limit reached, notify");
					listener.onFreeSpaceLow(freeBytes);
				}
				if(freeBytes < outLimit && lastFreeSpace >= outLimit) {
					logger.debug("  out of free space, notify");
					listener.onOutOfSpace();
				}
				if(freeBytes >= limit && lastFreeSpace < limit) {
					logger.debug("  free space greater than the limit, notify...");
					listener.onFreeSpaceEnough(freeBytes);
				}
				
				lastFreeSpace = freeBytes;
			}

		}
		logger.debug("watcher stopped");
	}
	
	public void cancel() {
		running = false;
		// Notifying under the lock wakes run from its wait, so it stops without sitting out the
		// interval.
		synchronized(lock) {
			lock.notifyAll();
		}
	}
}
