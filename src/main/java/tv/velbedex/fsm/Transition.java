/*
 * Transition to a fixed target state; executing it makes the machine leave its current state and
 * enter the target. Two transitions are equal when they share a class and have equal targets, and
 * the hash code is the target's.
 */
package tv.velbedex.fsm;

import javax.annotation.Nullable;

final class Transition<E> implements StateTransition<E> {
    final State<E> target;

    Transition(State<E> target) {
        this.target = target;
    }

    @Override
    public final void execute(final FSM<E> fsm) {
        // If the target equals the current state, onExit still runs and then the same-state check
        // in the machine fails.
        fsm.moveToState(target);
    }

    @Override
    public final boolean equals(@Nullable final Object o) {
        return (this == o)
                || ((o != null) && (getClass() == o.getClass())
                && target.equals(((Transition) o).target));
    }

    @Override
    public final int hashCode() {
        return target.hashCode();
    }

    @Override
    public final String toString() {
        return "GoTo{target=" + target + '}';
    }
}
