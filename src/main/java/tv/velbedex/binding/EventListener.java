package tv.velbedex.binding;

/**
 * Listener of a {@link ReadonlyEvent}.
 */
public interface EventListener {

  public void onEvent();
}
