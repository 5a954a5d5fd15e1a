package tv.velbedex.binding;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;

/**
 * Abstraction of an event that can only be subscribed but not fired. This can be used by "Listenable" components that
 * want to control the firing of their events.
 */
public interface ReadonlyEvent {

  public ListenerHandle subscribe(EventListener newLisner);

  /**
   * Subscribes the listener; it is run on the given executor, or directly when the executor is null.
   * 
   * @param newLisner
   *          the listener to be subscribed
   * @param executor
   * @return a listener handle
   */
  public ListenerHandle subscribe(EventListener newLisner, @Nullable Executor executor);
}
