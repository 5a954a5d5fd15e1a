package tv.velbedex.hfsm;

/**
 * What a {@link State} answers to an event: stay, die, or move to another state.
 */
public interface StateTransition<E> {
    void execute(HFSM<E> hfsm);
}
