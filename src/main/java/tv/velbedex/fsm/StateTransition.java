package tv.velbedex.fsm;

/**
 * What a {@link State} answers to an event: stay, or go to another state.
 */
public interface StateTransition<E> {
    void execute(FSM<E> fsm);
}
