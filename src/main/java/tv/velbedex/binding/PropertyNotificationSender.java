/*
 * Passes a property's new value to a ChangeListener by calling its onChange.
 */
package tv.velbedex.binding;

final class PropertyNotificationSender<T> implements NotificationSender<T, ChangeListener<T>> {

  @Override
  public final void sendNotification(ChangeListener<T> listener, T value) {
    listener.onChange(value);
  }
}
