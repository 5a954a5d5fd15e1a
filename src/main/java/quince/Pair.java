/*
 * Abstract pair whose equality, hash and string form are built only from getLeft and getRight, so
 * pairs of different subclasses with equal elements are equal; of builds an ImmutablePair.
 */
package quince;

import javax.annotation.Nullable;

/**
 * A pair of two elements, as commons-lang3's Pair. Equal when both elements are equal.
 */
public abstract class Pair<L, R> {

    public static <L, R> Pair<L, R> of(@Nullable L left, @Nullable R right) {
        return ImmutablePair.of(left, right);
    }

    @Nullable
    public abstract L getLeft();

    @Nullable
    public abstract R getRight();

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equal(getLeft(), other.getLeft()) && Objects.equal(getRight(), other.getRight());
    }

    @Override
    public int hashCode() {
        // XOR of both hashes, with null counted as 0; swapped pairs such as (a,b) and (b,a) hash
        // alike.
        return (getLeft() == null ? 0 : getLeft().hashCode()) ^ (getRight() == null ? 0 : getRight().hashCode());
    }

    @Override
    public String toString() {
        return "(" + getLeft() + "," + getRight() + ")";
    }
}
