package tv.velbedex.binding;

/**
 * Events carry no value, so the notification is ignored.
 */
final class EventNotificationSender implements NotificationSender<Void, EventListener> {

  @Override
  public final void sendNotification(EventListener listener, Void notification) {
    listener.onEvent();
  }
}
