/*
 * Concrete pair that stores both elements in public final fields set once by the constructor; the
 * getters return those fields, so equality, hashing and string form come from Pair.
 */
package quince;

import javax.annotation.Nullable;

/**
 * A {@link Pair} with public final fields. Either element may be null.
 */
public final class ImmutablePair<L, R> extends Pair<L, R> {
    @Nullable
    public final L left;
    @Nullable
    public final R right;

    /**
     * Same as the constructor; Pair.of delegates here.
     */
    public static <L, R> ImmutablePair<L, R> of(@Nullable L left, @Nullable R right) {
        return new ImmutablePair<>(left, right);
    }

    public ImmutablePair(@Nullable L left, @Nullable R right) {
        this.left = left;
        this.right = right;
    }

    @Override
    @Nullable
    public L getLeft() {
        return left;
    }

    @Override
    @Nullable
    public R getRight() {
        return right;
    }
}
