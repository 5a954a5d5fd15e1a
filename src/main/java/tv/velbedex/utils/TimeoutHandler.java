/*
 * Runs a subclass's action on an Android Handler after a delay, once or repeatedly. restart posts
 * one shared runnable and stop removes it. For recurrent timers, the runnable re-arms itself after
 * action unless action called stop.
 */
package tv.velbedex.utils;

import android.os.Handler;

import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import tv.velbedex.controller.StartStopTask;

/**
 * Abstract timeout handler for convenient use by subclasses.
 * {@link #action()} is executed when the timeout interval elapses.
 * Using {@link #stop()} executed action based on this handler can be canceled. {@link #restart()} brings the handler to life again.
 */
public abstract class TimeoutHandler implements StartStopTask {

  private final Runnable runnable = new Runnable() {
    @Override
    public void run() {
      // A one-shot timer is marked inactive before action runs. A recurrent one stays active
      // unless action calls stop, which the check below then sees.
      active = recurrent;
      action();

      if (recurrent && active) {
        restart();
      }
    }
  };

  private final long timeoutMillis;
  final boolean recurrent;
  protected final Handler handler;

  boolean active;

  public TimeoutHandler() {
    this(0, false);
  }

  private TimeoutHandler(long timeoutMillis, boolean recurrent) {
    this.timeoutMillis = timeoutMillis;
    this.recurrent = recurrent;
    // new Handler() binds to the calling thread's Looper, so the instance must be created on a
    // thread that has one, and action runs on that thread.
    this.handler = new Handler();
  }

  public TimeoutHandler(long timeout, TimeUnit timeoutUnit) {
    this(timeout, timeoutUnit, false);
  }

  public TimeoutHandler(long timeout, TimeUnit timeoutUnit, boolean recurrent) {
    this(TimeUnit.MILLISECONDS.convert(timeout, timeoutUnit), recurrent);
    Preconditions.checkArgument(timeout > 0, "Timeout must be more than 0 milliseconds");
  }

  protected abstract void action();

  public final void stop() {
    active = false;
    handler.removeCallbacks(runnable);
  }

  public final void restart() {
    restart(timeoutMillis);
  }

  public final void restart(long timeout, TimeUnit timeoutUnit) {
    restart(TimeUnit.MILLISECONDS.convert(timeout, timeoutUnit));
  }

  public final void restart(long timeoutMillis) {
    // This checks the stored interval, not the argument, because a recurrent timer re-arms with
    // that interval and needs it to be positive.
    Preconditions.checkState(this.timeoutMillis > 0 || !recurrent, "Timeout must be more than 0 milliseconds for a recurrent timer");

    active = true;
    // Removing first leaves at most one pending post, so calling restart again pushes the deadline
    // back instead of queuing a second run.
    handler.removeCallbacks(runnable);
    handler.postDelayed(runnable, timeoutMillis);
  }

  public final boolean active() {
    return active;
  }

}
