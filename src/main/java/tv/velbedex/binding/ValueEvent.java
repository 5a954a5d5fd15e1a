package tv.velbedex.binding;

/**
 * A value event that can also be fired.
 */
public interface ValueEvent<T> extends ReadonlyValueEvent<T> {

  public void fire(T value);
}
