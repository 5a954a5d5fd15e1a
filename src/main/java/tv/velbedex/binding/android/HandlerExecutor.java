/*
 * Adapts an Android Handler to Executor. The static factories all lead to the private constructor,
 * which records the looper's thread. execute then runs a command directly when called on that
 * thread, and posts it to the handler's queue when called from any other thread.
 */
package tv.velbedex.binding.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {
    public static HandlerExecutor forCurrentThread() {
        return forLooper(Looper.myLooper());
    }

    public static HandlerExecutor forMainLooper() {
        return forLooper(Looper.getMainLooper());
    }

    public static HandlerExecutor forLooper(final Looper looper) {
        return forHandler(new Handler(looper));
    }

    public static HandlerExecutor forHandler(final Handler handler) {
        return new HandlerExecutor(handler);
    }

    private final Handler handler;
    private final Thread thread;
    private HandlerExecutor(final Handler handler) {
        this.handler = handler;
        thread = handler.getLooper().getThread();
    }

    @Override public final void execute(final Runnable command) {
        // A command submitted from the looper thread runs at once, before any messages already
        // queued; commands from other threads wait their turn in the queue.
        if (thread == Thread.currentThread()) {
            command.run();
        } else {
            handler.post(command);
        }
    }
}
