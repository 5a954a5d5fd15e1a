/*
 * Executor that runs commands on the Android main thread, so callers on any thread can hand work
 * to the UI thread.
 */
package tv.velbedex.player.android.internal.player;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

class MainThreadExecutor implements Executor {
    private final Thread thread;
    private final Handler handler;

    public MainThreadExecutor() {
        final Looper looper = Looper.getMainLooper();
        handler = new Handler(looper);
        thread = looper.getThread();
    }

    @Override
    public void execute(Runnable command) {
        // On the main thread the command runs synchronously before execute returns; from any other
        // thread it is queued on the main looper and runs later.
        if (thread == Thread.currentThread())
            command.run();
        else
            handler.post(command);
    }
}
