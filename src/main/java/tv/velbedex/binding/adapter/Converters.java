/*
 * Static factories for conversion functions used with the adapters. One maps an enum constant to
 * true exactly when it is in a given set. The other merges a pair of optionals into an optional
 * pair.
 */
package tv.velbedex.binding.adapter;

import java.util.EnumSet;

import quince.Function;
import quince.ImmutablePair;
import quince.Optional;

public final class Converters {

    private Converters() {}

    /**
     * The function reads trueValues on each call rather than copying it, so later changes to that
     * set change its results; with the set {ON}, ON gives true and OFF gives false.
     */
    public static <T extends Enum<T>> Function<T, Boolean> enumToBoolean(final EnumSet<T> trueValues) {
        return new Function<T, Boolean>() {
            @Override
            public Boolean apply(T enumValue) {
                return trueValues.contains(enumValue);
            }
        };
    }

    public static <T, R> Function<ImmutablePair<Optional<T>, Optional<R>>, Optional<ImmutablePair<T, R>>> pairOfOptionalToOptionalPair() {
        return  new Function<ImmutablePair<Optional<T>, Optional<R>>, Optional<ImmutablePair<T, R>>>() {
            @Override public Optional<ImmutablePair<T, R>> apply(ImmutablePair<Optional<T>, Optional<R>> arg) {
                // Both sides must be present: (of(a), of(b)) gives of((a, b)), while a pair with
                // either side absent gives absent.
                if (arg.left.isPresent() && arg.right.isPresent()) {
                    return Optional.of(ImmutablePair.of(arg.left.get(), arg.right.get()));
                } else {
                    return Optional.absent();
                }
            }
        };
    }

}
