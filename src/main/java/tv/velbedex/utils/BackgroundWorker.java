/*
 * Runs a subclass's work() once on its own thread, then passes the worker to the Listener, if one
 * is set. stop() only sets a volatile flag. The flag keeps work() from starting and the Listener
 * from being called, and running work can poll isStopped() to end early.
 */
package tv.velbedex.utils;

public abstract class BackgroundWorker {
    volatile boolean stopped = false;
    private Listener listener;
    
    private final Thread thread = new Thread() {
        @Override
        public void run() {
            if (!stopped) {
                work();
                notifyListener();
            }
        }
    };
    
    public final void setThreadName(String name) {
        thread.setName(name);
    }
    
    public final void start() {
        thread.start();
    }
    
    public void setListener(Listener listener) {
        this.listener = listener;
    }
    
    protected final void notifyListener() {
        if (!stopped && listener != null) {
            this.listener.onFinished(this);
        }
    }
    
    public final void stop() {
        stopped = true;
    }
    
    protected final boolean isStopped() {
        return stopped;
    }
    
    protected abstract void work();
}
