package tv.velbedex.binding;

/**
 * Listener of a {@link ReadonlyProperty}. It gets the current value at subscribe time and then
 * every new value.
 */
public interface ChangeListener<T> {

  public void onChange(T value);
}
