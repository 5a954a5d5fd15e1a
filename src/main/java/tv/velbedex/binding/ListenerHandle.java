package tv.velbedex.binding;

/**
 * Returned by every subscribe. Unsubscribing stops the notifications to that listener; a handle
 * may be unsubscribed only once.
 */
public interface ListenerHandle {

  public void unsubscribe();
}
