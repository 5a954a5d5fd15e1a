/*
 * Binds a listener to the executor it runs on and to the sender that knows how to call it.
 * Delivery runs on the caller's thread when the executor is null and is posted as a Runnable
 * otherwise.
 */
package tv.velbedex.binding;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;

public final class Notifier<T, L> {
    final L listener;
    final Executor executor;
    final NotificationSender<T, L> sender;
    
    public static <T, L> Notifier<T, L> create(L listener, @Nullable Executor executor, NotificationSender<T, L> sender ) {
        return new Notifier<T, L>(listener, executor, sender);
    }
    
    private Notifier(L listener, @Nullable Executor executor, NotificationSender<T, L> sender) {
        this.listener = listener;
        this.executor = executor;
        this.sender = sender;
    }

    public final void sendNotification( final T notification ) {
        sendNotification(listener, executor, sender, notification);
    }
    
    /**
     * The static form lets a caller such as SimpleProperty deliver to a listener without a stored
     * Notifier.
     */
    public static <T,L> void sendNotification(final L listener, @Nullable Executor executor, final NotificationSender<T,L> sender, final T notification) {
        if (executor == null)
        {
          sender.sendNotification( listener, notification);
        }
        else
        {
          // With an executor, delivery is asynchronous, so the listener may run after
          // fireNotification has returned and released its lock.
          executor.execute(new Runnable() {
            public final void run() {
              sender.sendNotification(listener, notification);
            }
          });
        }
    }
}
