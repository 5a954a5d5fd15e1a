package tv.velbedex.android;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Submits tasks to a {@link Handler} for completion on the {@link android.os.Looper} associated with that {@link Handler}.
 *
 * Fancy name for an adapter class
 */
public final class HandlerExecutor implements Executor
{
  private final Thread thread;
  private final Handler handler;

  /**
   * Binds to the calling thread's Looper, so the caller must be a Looper thread.
   */
  public static HandlerExecutor forCurrentThread()
  {
    return forLooper(Looper.myLooper());
  }
  
  public static HandlerExecutor forMainLooper()
  {
    return forLooper(Looper.getMainLooper());
  }
  
  public static HandlerExecutor forLooper(Looper looper)
  {
    return forHandler(new Handler(looper));
  }
  
  public static HandlerExecutor forHandler(Handler handler)
  {
    return new HandlerExecutor(handler);
  }

  private HandlerExecutor(Handler handler) 
  {
    this.handler = handler;
    // The thread is captured once. Later calls compare against it rather than asking the Handler
    // again.
    this.thread = handler.getLooper().getThread();
  }

  @Override
  public void execute(Runnable command)
  {
    // A command run inline executes before any commands that are already posted and still waiting
    // in the queue.
    if(thread == Thread.currentThread()) {
      //we are on the same thread
      //run immediately
      command.run();
    } else {
      handler.post(command);
    }
  }
}
