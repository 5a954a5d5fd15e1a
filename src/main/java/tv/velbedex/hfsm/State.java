package tv.velbedex.hfsm;

import quince.Optional;

/**
 * Base class for the states
 */
public abstract class State<E> {
    /**
     * Transition that keeps the machine in the current state
     */
    protected final Optional<NoTransition<E>> stay = Optional.of(new NoTransition<E>());
    /**
     * Transition that exits back to the root state
     */
    protected final Optional<Die<E>> die = Optional.of(new Die<E>());
    /**
     * No transition; the event is passed on to the enclosing states
     */
    protected final Optional<StateTransition<E>> unhandled = Optional.absent();
    /**
     * The state name
     */
    public final String name;

    /**
     * The default name is the runtime class's simple name.
     */
    protected State() {
        name = getClass().getSimpleName();
    }

    protected State(String name) {
        this.name = name;
    }

    /**
     * Calling on entering a state
     */
    protected void onEnter() {
    }

    /**
     * Calling on leaving a state
     */
    protected void onExit() {
    }

    /**
     * Receiving events in state
     *
     * @return Next state of the machine
     */
    protected abstract Optional<? extends StateTransition<E>> onEvent(E event);

    /**
     * The target is the instance's runtime class. After exiting up, it must be a direct child of
     * the state the exits stop at.
     */
    protected final Optional<Transition<E>> goTo(State<E> newState) {
        return Optional.of(new Transition<>(newState.getClass(), newState));
    }

    /**
     * Only reaches an active ancestor. A class that is not on the stack fails in moveToState.
     */
    protected final Optional<Transition<E>> goTo(Class<? extends State> stateClass) {
        return Optional.of(new Transition<>(stateClass, null));
    }

    @Override
    public String toString() {
        return State.class.getSimpleName() + "{" +
                "name='" + name + '\'' +
                "}";
    }
}
