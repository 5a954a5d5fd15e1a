package tv.velbedex.binding;

/**
 * An event that can also be fired.
 */
public interface Event extends ReadonlyEvent {

  public void fire();
}
