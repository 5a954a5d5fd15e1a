package tv.velbedex.utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Assert;

/**
 * The BulkTaskQueue handles waiting for post downloaded callbacks.
 * It tracks them and sends a notification to the main session when all are ready.
 *
 * @param <T>
 *          an object that will be bounced back setup for whatever needs it
 */

@Deprecated
public class BulkTaskQueue<T> implements PostExecuteListener {

  private final static Logger logger = LoggerFactory.getLogger(BulkTaskQueue.class);

  private final WeakReference<btqFinishedNotificationInterface<T>> notifiableSession;
  private final T bounceObject;
  private List<CallbackThread> postLoginTasks;
  private boolean cancelled = false;

  public interface btqFinishedNotificationInterface<T> {

    void bulkTaskQueueFinishedNotification(T bounceObject);

  }

  public BulkTaskQueue(T bounceObject, btqFinishedNotificationInterface<T> notifiableSession) {
    this.bounceObject = bounceObject;
    this.notifiableSession = new WeakReference<btqFinishedNotificationInterface<T>>(notifiableSession);
    postLoginTasks = new ArrayList<CallbackThread>();
  }

  /**
   * Calls the observer.
   */
  @Override
  public synchronized void taskFinished(CallbackThread cbt) {
    if (postLoginTasks == null) {
      logger.debug("[BTQ] task finished after queue was done: {}", cbt.getClass().getName());
      return;
    }
    logger.debug("[BTQ] task finished: {}, count: {}", cbt.getClass().getName(), postLoginTasks.size());
    postLoginTasks.remove(cbt);
    notifyListeners();
  }

  private void notifyListeners() {
    if (postLoginTasks.isEmpty() && !cancelled) {
      // Setting to null is indicator that we are done
      postLoginTasks = null;

      btqFinishedNotificationInterface<T> n = notifiableSession.get();

      if (n != null) {
        n.bulkTaskQueueFinishedNotification(bounceObject);
      } else {
        logger.debug("notifiableSession is null");
      }
    }
  }

  /**
   * Add a CallbackThread-handling task to the queue.
   *
   * @param task
   */
  public synchronized void add(CallbackThread task) {
    logger.debug("[BTQ] task add({})", task);
    Assert.assertTrue(postLoginTasks != null);

    if (postLoginTasks == null) {
      logger.error("[BTQ] tasks are already finished. Doing nothing");
    } else {
      task.setPostExecuteListener(this);
      postLoginTasks.add(task);
    }
  }

  /**
   * Executes all CallbalkThread-handling tasks in the queue.
   */
  public synchronized void execute() {
    logger.debug("[BTQ] execute()");
    Assert.assertTrue(postLoginTasks != null);

    if (postLoginTasks == null) {
      logger.error("[BTQ] tasks are already finished. Doing nothing");
    } else {
      logger.debug("[BTQ] after added count : {}", postLoginTasks.size());
      if (postLoginTasks.isEmpty()) {
        notifyListeners();
      } else {
        for (CallbackThread cbt : postLoginTasks) {
          cbt.start();
        }
      }
    }
  }

  /**
   * Cancels the tasks and prevents notification of the bulk finished task listeners
   */
  public synchronized void cancel() {
    logger.debug("[BTQ] cancel()");
    if (postLoginTasks != null) {
      for (CallbackThread cbt : postLoginTasks) {
        cbt.cancel();
      }
      postLoginTasks = null;
      cancelled = true;
    } else {
      logger.error("[BTQ] tasks are already finished. Doing nothing");
    }
  }

  public synchronized boolean isEmpty() {
    return postLoginTasks == null ? true : postLoginTasks.isEmpty();
  }
}
