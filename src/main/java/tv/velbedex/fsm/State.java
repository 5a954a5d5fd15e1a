package tv.velbedex.fsm;

public abstract class State<E> {

    /**
     * Invoked when {@link FSM} enters this state.
     * Does nothing by default, but subclasses may override it.
     */
    protected void onEnter() {
    }

    /**
     * Invoked right before {@link FSM} will move from this state to another state.
     * Does nothing by default, but subclasses may override it.
     */
    protected void onExit() {
    }

    protected abstract StateTransition<E> onEvent(E event);

    protected final StateTransition<E> stay() {
        return new NoTransition<>();
    }

    protected final StateTransition<E> goTo(final State<E> target) {
        return new Transition<>(target);
    }

    @Override
    public String toString() {
        return "State{" +
                "name='" + getClass().getSimpleName() + '\'' +
                '}';
    }
}
