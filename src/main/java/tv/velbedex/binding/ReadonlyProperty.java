package tv.velbedex.binding;

import java.util.concurrent.Executor;

import javax.annotation.Nullable;

/**
 * Abstraction of a property that can only be subscribed but not fired. This can be used by "Listenable" components that
 * want to control the firing of their properties.
 */
public interface ReadonlyProperty<T> {

  /**
   * @return the current value
   */
  public T get();

  /**
   * Subscribe for change notification. The new listener will be notified about the current value at subscribe time. Equivalent to
   * {@link #subscribe(ChangeListener, Executor)} with null executor.
   * 
   * @param listener
   *          The listener to start listening to changes
   */
  public ListenerHandle subscribe(ChangeListener<T> listener);

  /**
   * Subscribe for change notification. The new listener will be notified about the current value at subscribe time. The
   * listener will be executed on the specified executor.
   * 
   * @param listener
   *          The listener to start listening to changes
   * @param executor
   *          an executor to run the listener
   */
  public ListenerHandle subscribe(ChangeListener<T> listener, @Nullable Executor executor);

}
