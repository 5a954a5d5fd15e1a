/*
 * Event with no payload: fire sends null through the container, and EventNotificationSender passes
 * it to each EventListener.
 */
package tv.velbedex.binding;

public final class SimpleEvent extends ListenerContainer<Void, EventListener> implements Event {

  public static SimpleEvent create() {
    return new SimpleEvent();
  }

  private SimpleEvent() {
    super(new EventNotificationSender());
  }

  @Override
  public final void fire() {
    fireNotification(null);
  }
}
