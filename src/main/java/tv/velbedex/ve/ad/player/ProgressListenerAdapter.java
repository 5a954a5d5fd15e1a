/*
 * Reports ad progress to a ProgressListener until the ad ends, then forwards the content player's
 * own progress. The constructor starts a loop on a Handler, which binds to the constructing
 * thread's Looper. The loop reads the supplier every 250 ms and pushes position and duration.
 * Content callbacks that arrive during the ad are stored but not forwarded. onAdFinished ends the
 * loop and opens the pass-through, and destroy() drops any pending tick.
 */
package tv.velbedex.ve.ad.player;

import android.os.Handler;

import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import org.joda.time.Duration;

import quince.Supplier;
import quince.Verify;

import tv.velbedex.player.api.ProgressListener;

class ProgressListenerAdapter implements ProgressListener {
	private static final long UPDATE_INTERVAL_MILLIS = 250;

	private final ProgressListener listener;
	private final Supplier<VideoProgressUpdate> progressUpdate;
	private final Handler handler = new Handler();

	private Duration position;
	private Duration duration;
	private boolean adFinished;

	ProgressListenerAdapter(ProgressListener listener, Supplier<VideoProgressUpdate> progressUpdate) {
		this.listener = Verify.verifyNotNull(listener);
		this.progressUpdate = Verify.verifyNotNull(progressUpdate);
		startPositionTracking();
	}

	void destroy() {
		handler.removeCallbacksAndMessages(null);
	}

	private void startPositionTracking() {
		// The runnable reposts itself only while the ad runs, so setting adFinished ends the loop
		// after the current tick.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!adFinished) {
					updateProgress();
					handler.postDelayed(this, UPDATE_INTERVAL_MILLIS);
				}
			}
		});
	}

	private void updateProgress() {
		VideoProgressUpdate update = progressUpdate.get();
		// A null update skips this tick but does not stop the loop.
		if (update != null) {
			// The SDK times are multiplied by 1000 and truncated, so 2.5 becomes 2500.
			position = Duration.b((long) (update.getCurrentTime() * 1000));
			listener.onPositionUpdated(position);
			duration = Duration.b((long) (update.getDuration() * 1000));
			listener.onDurationUpdated(duration);
		}
	}

	@Override
	public void onPositionUpdated(Duration newPosition) {
		// The content position is stored even while it is held back, so getPosition stays current.
		position = newPosition;
		if (adFinished) {
			listener.onPositionUpdated(newPosition);
		}
	}

	@Override
	public void onDurationUpdated(Duration newDuration) {
		duration = newDuration;
		if (adFinished) {
			listener.onDurationUpdated(newDuration);
		}
	}

	@Override
	public void onDurationDisabled() {
		duration = null;
		if (adFinished) {
			listener.onDurationDisabled();
		}
	}

	@Override
	public void onCompleted() {
		position = null;
		if (adFinished) {
			listener.onCompleted();
		}
	}

	/**
	 * The listener is told at once that the duration is disabled. Later content durations arrive
	 * through onDurationUpdated.
	 */
	void onAdFinished() {
		adFinished = true;
		listener.onDurationDisabled();
	}

	long getPosition() {
		// Returns 0 when no position is held, as before the first update or after onCompleted.
		return position != null ? position.b() : 0;
	}

	/**
	 * Sets position and duration to ZERO instead of null, unlike onCompleted, which nulls the
	 * position.
	 */
	void reset() {
		position = Duration.ZERO;
		duration = Duration.ZERO;
	}

}
