/*
 * Passes the value a value event carries to a ValueEventListener by calling its onEvent.
 */
package tv.velbedex.binding;

final class ValueEventNotificationSender<T> implements NotificationSender<T, ValueEventListener<T>> {

  @Override
  public final void sendNotification(ValueEventListener<T> listener, T value) {
    listener.onEvent(value);
  }
}
