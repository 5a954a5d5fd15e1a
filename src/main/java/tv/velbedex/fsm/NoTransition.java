/*
 * Transition that leaves the machine where it is: execute does nothing, so neither onExit nor
 * onEnter runs. All instances are equal to each other and share hash code 0.
 */
package tv.velbedex.fsm;

import javax.annotation.Nullable;

final class NoTransition<E> implements StateTransition<E> {
    @Override
    public final void execute(final FSM<E> fsm) {
    }

    @Override
    public final boolean equals(@Nullable final Object o) {
        return (this == o) || ((o != null) && (getClass() == o.getClass()));
    }

    @Override
    public final int hashCode() {
        return 0;
    }

    @Override
    public final String toString() {
        return "NoTransition";
    }
}
