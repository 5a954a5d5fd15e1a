package tv.velbedex.binding;

/**
 * A property that can also be set. Setting a value equal to the current one notifies nobody.
 */
public interface Property<T> extends ReadonlyProperty<T> {

  public void set(T value);
}
