package tv.velbedex.binding;

/**
 * Delivers one notification to one listener, by calling the listener type's own method.
 * 
 * @param <T>
 *          The type of the notification
 * @param <L>
 *          The type of the listeners
 */
public interface NotificationSender<T, L> {

  public void sendNotification(L listener, T notification);
}
