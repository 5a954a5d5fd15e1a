package quince.concurrent;

import java.util.concurrent.Executor;

public class MoreExecutors {
    
    /**
     * Returns an {@link Executor} that runs each task in the thread that invokes {@link
     * Executor#execute execute}.
     */
    public static Executor directExecutor() {
        // The enum constant is the single shared instance.
        return DirectExecutor.INSTANCE;
    }
    
    /** See {@link #directExecutor} for behavioral notes. */
    enum DirectExecutor implements Executor {
        INSTANCE;
        
        @Override
        public final void execute(Runnable command) {
            // Runs synchronously on the caller's thread; an exception from the task propagates out
            // of execute.
            command.run();
        }
    }
}
