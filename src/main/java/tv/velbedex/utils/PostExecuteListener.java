package tv.velbedex.utils;

/**
 * Use this with CallbackThread (therefore it's also used with BulkTaskQueue).
 * @see CallbackThread
 * @see BulkTaskQueue
 */
public interface PostExecuteListener {
  public void taskFinished(CallbackThread cbt);
}
