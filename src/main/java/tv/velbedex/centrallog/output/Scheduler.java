/*
 * Wraps a java.util.Timer so one Runnable runs repeatedly at a fixed interval, with start and stop
 * that may be called any number of times. A non-null scheduledTask marks an active repeating task.
 * start does nothing then, and stop cancels the task and clears the field so that a later start
 * schedules a new one.
 */
package tv.velbedex.centrallog.output;

import java.util.Timer;
import java.util.TimerTask;

class Scheduler {

    /**
     * A fresh Task is made for each scheduling because a TimerTask instance can be scheduled only
     * once, and never again after cancel.
     */
    static class Task extends TimerTask {
        private final Runnable runnable;

        private Task(final Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public void run() {
            runnable.run();
        }
    }

    private final Timer timer;
    private final Runnable task;
    private final int intervalMillis;
    private TimerTask scheduledTask;

    Scheduler(final Runnable runnable, final int intervalMillis) {
        task = runnable;
        this.intervalMillis = intervalMillis;
        // false makes the timer thread non-daemon, so while it lives it keeps the JVM running.
        this.timer = new Timer(false);
    }

    void run() {
        // Schedules one extra run with no delay, separate from the repeating task.
        timer.schedule(new Task(task), 0);
    }

    void start() {
        if (scheduledTask == null) {
            scheduledTask = new Task(task);
            timer.schedule(scheduledTask, intervalMillis, intervalMillis);
        }
    }

    void stop() {
        if (scheduledTask != null) {
            scheduledTask.cancel();
            scheduledTask = null;
        }
    }
}
