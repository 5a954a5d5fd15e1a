package tv.velbedex.binding;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;

/**
 * Abstraction of an event that can only be subscribed but not fired. This can be used by "Listenable" components that
 * want to control the firing of their events.
 */
public interface ReadonlyValueEvent<T> {

  public ListenerHandle subscribe(ValueEventListener<T> newLisner);

  /**
   * 
   * @param newLisner
   *          the listener to be subscribed
   * @param executor
   *          an executor to run the listener
   * @return a listener handle
   */
  public ListenerHandle subscribe(ValueEventListener<T> newLisner, @Nullable Executor executor);
}
