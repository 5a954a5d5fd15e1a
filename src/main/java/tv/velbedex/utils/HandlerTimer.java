/*
 * Runs onTick on the thread that built the timer, once or repeatedly, by posting one Runnable to
 * an Android Handler; start removes any pending post first, so at most one tick is queued and
 * restarting just pushes it back.
 */
package tv.velbedex.utils;

import android.os.Handler;

import java.util.concurrent.TimeUnit;

import quince.Preconditions;

public abstract class HandlerTimer {
	protected final Handler handler;
	private final long interval;
	final boolean repeating;
	boolean running;

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// Clearing running before onTick lets a one-shot callback re-arm itself with start,
			// and lets a repeating one stop itself with cancel, which the check below then
			// honours.
			running = repeating; // non-repeating timer stops automatically
			onTick();
			if (repeating && running) {
				restart();
			}
		}
	};

	private HandlerTimer(long interval, boolean repeating) {
		this.interval = interval;
		this.repeating = repeating;
		// Handler() binds to the constructing thread's Looper, so the timer must be built on a
		// Looper thread.
		handler = new Handler();
	}

	public HandlerTimer() {
		this(0, false);
	}

	public HandlerTimer(long interval, TimeUnit unit) {
		this(interval, unit, false);
	}

	public HandlerTimer(long interval, TimeUnit unit, boolean repeat) {
		this(TimeUnit.MILLISECONDS.convert(interval, unit), repeat);
		Preconditions.checkArgument(interval > 0, "Timeout must be more than 0 milliseconds");
	}

	public final void cancel() {
		running = false;
		handler.removeCallbacks(tick);
	}

	public final void restart() {
		start(interval);
	}

	protected abstract void onTick();

	public final void startIn(long timeout, TimeUnit unit) {
		start(TimeUnit.MILLISECONDS.convert(timeout, unit));
	}

	public final void start(long timeout) {
		Preconditions.checkState(interval > 0 || !repeating, "Timeout must be more than 0 milliseconds for a recurrent timer");
		running = true;
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, timeout);
	}

	public final boolean isRunning() {
		return running;
	}
}
