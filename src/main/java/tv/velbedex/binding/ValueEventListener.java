package tv.velbedex.binding;

/**
 * Listener of a {@link ReadonlyValueEvent}; it gets the value each firing carries.
 */
public interface ValueEventListener<T> {

  public void onEvent(T value);
}
