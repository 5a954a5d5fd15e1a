package tv.velbedex.utils.fsm;

/**
 * FSM Event.
 */
public interface Event {}
