/*
 * Keeps a set of listeners, each wrapped in a Notifier together with an optional Executor, and
 * fans notifications out to them. subscribe returns a handle whose unsubscribe removes that exact
 * Notifier. When the system property named by BindingUtil.CHECK_UNSUBSCRIBE_KEY is true, a handle
 * that is garbage collected while still subscribed reports this by throwing on a new thread.
 * Changes to the set and to the in-progress flag are synchronized on the set.
 */
package tv.velbedex.binding;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;

/**
 * Handles listener registration, removal and notification.
 * 
 * @param <L>
 *          The type of the listeners (ex. {@link EventListener}).
 */
abstract class ListenerContainer<T, L> {

  private final static Logger logger = LoggerFactory.getLogger(ListenerContainer.class);

  /**
   * Read once at class load. Boolean.valueOf accepts only "true", ignoring case, so any other
   * value leaves the check off.
   */
  private static final boolean CHECK_UNSUBSCRIBE = Boolean.valueOf(System.getProperty(BindingUtil.CHECK_UNSUBSCRIBE_KEY, "false"));

  /**
   * Kept in insertion order, so notifications go out in subscription order. Notifier does not
   * override equals, so subscribing the same listener twice gives two entries and two
   * notifications.
   */
  private final LinkedHashSet<Notifier<T, L>> listeners;
  private final NotificationSender<T, L> notificationSender;
  /**
   * Guarded by the listeners lock and used to reject a fire from inside a fire on the same thread.
   */
  private boolean notificationInProgress;

  ListenerContainer(final NotificationSender<T, L> notificationSender) {
    this.listeners = new LinkedHashSet<Notifier<T, L>>();
    this.notificationSender = notificationSender;
  }

  /**
   * Equivalent to ReadonlyEvent.subscribe(listener, null).
   * 
   * @param listener
   *          The listener to be registered.
   */
  public final ListenerHandle subscribe(final L listener) {
    return subscribe(listener, null);
  }

  public ListenerHandle subscribe(final L listener, @Nullable Executor executor) {
    final Notifier<T, L> notifier = Notifier.create(Preconditions.checkNotNull(listener), executor, notificationSender);

    synchronized (listeners) {
      listeners.add(notifier);
    }

    return (CHECK_UNSUBSCRIBE) ? new DebugHandle(notifier) : new Handle(notifier);

  }

  class Handle implements ListenerHandle {
    private final Notifier<T, L> notifier;

    public Handle(Notifier<T, L> notifier) {
      this.notifier = notifier;
    }

    @Override
    public void unsubscribe() {
      ListenerContainer.this.unsubscribe(notifier);
    }
  }

  class DebugHandle extends Handle {
    private final IllegalStateException exc;

    public DebugHandle(Notifier<T, L> notifier) {
      super(notifier);
      // Built at subscribe time so its stack trace records where the listener was subscribed.
      exc = new IllegalStateException("Listener was not unsubscribed. It was subscribed at: ");
    }

    @Override
    protected void finalize() throws Throwable {
      try {
        // finalize runs when the handle is collected. The exception is thrown on a fresh thread
        // because exceptions thrown from finalize itself are ignored.
        if (listeners.contains(super.notifier)) {
          new Thread() {
            @Override
            public void run() {
              throw new RuntimeException(exc);
            }
          }.start();
        }
      } finally {
        super.finalize();
      }
    }

  }

  private void unsubscribe(Notifier<T, L> notifier) {
    synchronized (listeners) {
      // Unsubscribing the same handle twice fails this precondition, because the Notifier has
      // already been removed.
      Preconditions.checkArgument(listeners.contains(notifier), "listener %s is not subscribed to %s", notifier.listener, this);
      listeners.remove(notifier);
    }
  }

  /**
   * Lets the registered listeners know about a notification.
   * 
   * @param rPropertyChangedArgs
   */
  protected final void fireNotification(T rPropertyChangedArgs) {
    synchronized (listeners) {
      // The lock is reentrant, so a synchronous listener that fires the same container reaches
      // this check and fails instead of recursing. A listener running on an executor thread
      // instead blocks until the current fire ends.
      Preconditions.checkState(!notificationInProgress, "You can't generate a notification inside a notification");
      notificationInProgress = true;

      try

      {
        // Iterates over a copy, so a listener can unsubscribe during delivery without modifying
        // the set being looped over.
        for (Notifier<T, L> notifier : new ArrayList<Notifier<T, L>>(listeners)) {
          notifier.sendNotification(rPropertyChangedArgs);
        }
      } finally {
        // The flag is reset even when a listener throws; the exception still stops delivery to the
        // listeners that remain.
        notificationInProgress = false;
      }
    }
  }
}
