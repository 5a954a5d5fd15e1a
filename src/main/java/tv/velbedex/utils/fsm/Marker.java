package tv.velbedex.utils.fsm;

/**
 * A marker interface.
 */
public interface Marker
{

}
