package tv.velbedex.binding;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

/**
 * Keeps the handles of the subscriptions made through it, so that they can all be dropped at once
 * with {@link #unsubscribe()}.
 */
public final class Binder {

  private final List<ListenerHandle> handles = new ArrayList<ListenerHandle>();

  public synchronized <T> void subscribe(ReadonlyProperty<T> property, ChangeListener<T> listener, @Nullable Executor executor) {
    handles.add(property.subscribe(listener, executor));
  }

  public synchronized <T> void subscribe(ReadonlyValueEvent<T> event, ValueEventListener<T> listener, @Nullable Executor executor) {
    handles.add(event.subscribe(listener, executor));
  }

  /**
   * Unsubscribes every listener subscribed so far. The binder can be used again afterwards.
   */
  public synchronized void unsubscribe() {
    for (ListenerHandle handle : handles) {
      handle.unsubscribe();
    }
    handles.clear();
  }
}
