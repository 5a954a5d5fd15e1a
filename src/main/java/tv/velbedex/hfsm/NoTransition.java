/*
 * Transition whose execute does nothing; it is behind State.stay and consumes an event without a
 * move. All instances are equal by class.
 */
package tv.velbedex.hfsm;

import javax.annotation.Nullable;

/**
 * Internal state remain transition
 */
final class NoTransition<E> implements StateTransition<E> {
    @Override
    public final void execute(HFSM<E> hfsm) {
    }

    @Override
    public final boolean equals(@Nullable Object obj) {
        return this == obj || !(obj == null || getClass() != obj.getClass());
    }

    @Override
    public final int hashCode() {
        return getClass().getName().hashCode();
    }

    @Override
    public final String toString() {
        return NoTransition.class.getSimpleName();
    }
}
