/*
 * Runs a state machine over events of type E: each event goes to the current state, which returns
 * a transition that the machine then executes on itself. Moving runs onExit on the old state and
 * then onEnter on the new one. The constructor enters the initial state from a placeholder state
 * that ignores every event.
 */
package tv.velbedex.fsm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Preconditions;

public class FSM<E> {
    private static final Logger logger = LoggerFactory.getLogger(FSM.class);

    private final String name;
    /**
     * Placeholder, so enterState has a non-null state to compare against when the constructor
     * enters the first real state.
     */
    private State<E> currentState = new NotStartedState();

    public FSM(String name, State<E> state) {
        this.name = name;
        enterState(state);
    }

    private void enterState(State<E> state) {
        // Entering the state that is already current fails this check; on a move, onExit has
        // already run by the time it fails.
        Preconditions.checkState(!state.equals(currentState));
        currentState = state;
        currentState.onEnter();
    }

    void moveToState(State<E> nextState) {
        currentState.onExit();
        enterState(nextState);
    }

    public void handle(E event) {
        currentState.onEvent(event).execute(this);
    }

    @Override
    public String toString() {
        return name + "', currentState=" + currentState + '}';
    }

    class NotStartedState extends State<E> {
        private NotStartedState() {
        }

        @Override
        protected StateTransition<E> onEvent(final E event) {
            return stay();
        }
    }
}
