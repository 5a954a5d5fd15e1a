/*
 * Turns running totals of decoded and corrupt frames into an Ok or Error decoder status. Each
 * update compares the new totals with the previous ones, then stores the new totals and the time.
 * Error is reported only after a sustained stretch without good frames.
 */
package tv.velbedex.library.player.impl;

import android.os.SystemClock;

import tv.velbedex.library.player.DecoderStatus;

final class FrameStatistics {
	private static final int MIN_UPDATE_INTERVAL_MILLIS = 3000;
	/**
	 * Time after the last good frames during which more corrupt than decoded frames
	 * are still not reported as an error.
	 */
	private static final int UNREPORTED_ERROR_INTERVAL_MILLIS = 6000;

	private long lastUpdateTimestamp;
    private int decodedFrames;
    private int corruptFrames;
	private long lastOkFramesTimestamp;
    
    /**
     * inferStatus must run before the fields are overwritten, since it needs the previous totals
     * and time to compute deltas.
     */
    DecoderStatus update(final int decodedFramesParam, final int corruptFramesParam) {
    	final DecoderStatus result = inferStatus(decodedFramesParam, corruptFramesParam);
    	
    	lastUpdateTimestamp = SystemClock.elapsedRealtime();
    	decodedFrames = decodedFramesParam;
        corruptFrames = corruptFramesParam;
        return result;
    }
    
    private DecoderStatus inferStatus(final int decodedFramesParam, final int corruptFramesParam) {
    	DecoderStatus result;
    	final long currentTime = SystemClock.elapsedRealtime();
		if (usable(decodedFramesParam, corruptFramesParam)) {
    		// Frames since the last update. For example, going from 100 decoded and 5 corrupt to
    		// 110 and 30 gives 10 new decoded and 25 new corrupt, which is a bad interval.
    		final int newDecodedFramesNumber = decodedFramesParam - this.decodedFrames;
			final int newCorruptFramesNumber = corruptFramesParam - this.corruptFrames;
    		if (newDecodedFramesNumber >= newCorruptFramesNumber) {
    			lastOkFramesTimestamp = currentTime;
    			result = DecoderStatus.Ok;
    		} else {
    			// With a bad interval, the status stays Ok while the last good interval was under
    			// 6000 ms ago. For example, 4000 ms gives Ok and 7000 ms gives Error.
    			result = (currentTime - lastOkFramesTimestamp) < UNREPORTED_ERROR_INTERVAL_MILLIS ? DecoderStatus.Ok : DecoderStatus.Error;
    					
    		}
    		
    	} else {
    		// Counters that went backwards, or a gap of 3000 ms or more since the last update,
    		// give no reliable delta. The status is then Ok and the grace period restarts. This
    		// includes the first call, unless it comes within 3000 ms of boot, since
    		// lastUpdateTimestamp starts at 0.
    		lastOkFramesTimestamp = currentTime;
    		result = DecoderStatus.Ok;
    	}
    	return result;
	}

	private boolean usable(final int decodedFramesParam, final int corruptFramesParam) {
    	return (decodedFramesParam >= this.decodedFrames &&
    			   corruptFramesParam >= this.corruptFrames && 
    			   SystemClock.elapsedRealtime() - lastUpdateTimestamp < MIN_UPDATE_INTERVAL_MILLIS);
    }
}
