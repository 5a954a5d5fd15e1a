/*
 * Runs a blocking join or sleep to completion even if the calling thread is interrupted meanwhile.
 * Each method catches InterruptedException, remembers it and retries. In a finally block it sets
 * the thread's interrupt flag again, so code further up still sees the interrupt after the call
 * returns.
 */
package quince.concurrent;

import java.util.concurrent.TimeUnit;

/**
 * Blocking calls that keep waiting when interrupted, and restore the interrupt flag on return.
 */
public final class Uninterruptibles {

    public static void joinUninterruptibly(Thread toJoin) {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    toJoin.join();
                    return;
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static void sleepUninterruptibly(long sleepFor, TimeUnit unit) {
        boolean interrupted = false;
        try {
            // The deadline is fixed once, so each retry after an interrupt sleeps only the time
            // still left; a retry with zero or negative nanos returns at once.
            long remainingNanos = unit.toNanos(sleepFor);
            long end = System.nanoTime() + remainingNanos;
            while (true) {
                try {
                    TimeUnit.NANOSECONDS.sleep(remainingNanos);
                    return;
                } catch (InterruptedException e) {
                    interrupted = true;
                    remainingNanos = end - System.nanoTime();
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private Uninterruptibles() {
    }
}
