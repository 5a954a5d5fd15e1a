/*
 * Carries a target class and an optional instance, and execute hands both to moveToState. With
 * only a class the machine exits up to that ancestor. With an instance it exits as needed and then
 * enters that instance as a direct child.
 */
package tv.velbedex.hfsm;

import javax.annotation.Nullable;

/**
 * Internal state transition
 */
final class Transition<E> implements StateTransition<E> {

    private final Class<? extends State> targetClass;

    @Nullable
    private final State<E> target;

    Transition(Class<? extends State> targetClass, @Nullable State<E> target) {
        this.targetClass = targetClass;
        this.target = target;
    }

    @Override
    public final void execute(HFSM<E> hfsm) {
        hfsm.moveToState(targetClass, target);
    }

    @Override
    public final boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Transition that = (Transition) o;

        // The targets are compared with equals and may both be null, so two class-only transitions
        // to the same class are equal.
        if (target != null ? !target.equals(that.target) : that.target != null) return false;
        return targetClass.equals(that.targetClass);
    }

    @Override
    public final int hashCode() {
        // Combines both fields with the usual 31 multiplier, counting a null target as 0, so the
        // hash stays consistent with equals.
        int result = targetClass.hashCode();
        result = 31 * result + (target != null ? target.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return Transition.class.getSimpleName() + "{" +
                "targetClass=" + targetClass +
                ", target=" + target +
                '}';
    }
}
