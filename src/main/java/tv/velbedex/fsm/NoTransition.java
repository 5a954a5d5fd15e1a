package tv.velbedex.fsm;

import javax.a.a;

final class NoTransition<E> implements StateTransition<E> {
    @Override
    public final void execute(final FSM<E> fsm) {
    }

    @Override
    public final boolean equals(@a final Object o) {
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
