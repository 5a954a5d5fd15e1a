/*
 * Runs a subclass's doWork on its own thread, then reports completion to a PostExecuteListener
 * unless cancel was called. Cancellation is only a volatile flag, checked before work starts and
 * again before notifying, so it cannot interrupt doWork once it is running.
 */
package tv.velbedex.utils;

/**
 * CallbackThread runs a "doWork()" method and calls a PostExecuteListener if
 * cancel() hasn't been called before doWork() has finished.
 */
public abstract class CallbackThread {

  private final Thread thread = new Thread() {
    @Override
    public void run() {
      if (!cancelled) {
        CallbackThread.this.doWork();
        CallbackThread.this.onPostExecute();
      }
    }
  };

  protected abstract void doWork();

  private PostExecuteListener postExecuteListener;

  volatile boolean cancelled = false;

  public final void setName(String name) {
    thread.setName(name);
  }

  /**
   * The wrapped Thread can be started only once; a second call throws IllegalThreadStateException.
   */
  public final void start() {
    thread.start();
  }

  public void setPostExecuteListener(PostExecuteListener postExecuteListener) {
    this.postExecuteListener = postExecuteListener;
  }

  protected final void onPostExecute() {
    if (!cancelled && postExecuteListener != null) {
      postExecuteListener.taskFinished(this);
    }
  }

  public final void cancel() {
    cancelled = true;
  }

  protected final boolean isCancelled() {
    return cancelled;
  }

}
