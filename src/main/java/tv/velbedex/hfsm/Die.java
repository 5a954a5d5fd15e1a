/*
 * Transition that exits every state above the root by moving to the root class with no instance.
 * It fails if the machine is already at the root.
 */
package tv.velbedex.hfsm;

import javax.annotation.Nullable;

/**
 * Internal state kill transition
 */
public class Die<E> implements StateTransition<E> {
    @Override
    public void execute(HFSM<E> hfsm) {
        hfsm.moveToState(HFSM.RootState.class, null);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // All Die instances are equal to one another, which matches the class-based hashCode.
        return this == obj || !(obj == null || getClass() != obj.getClass());
    }

    @Override
    public int hashCode() {
        return Die.class.getName().hashCode();
    }

    @Override
    public String toString() {
        return Die.class.getSimpleName();
    }
}
