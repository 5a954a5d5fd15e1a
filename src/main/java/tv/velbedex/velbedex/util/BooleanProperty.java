/*
 * Static helpers that combine read-only Boolean properties into derived read-only properties. Each
 * helper wraps its inputs through PropertyAdapters: two inputs are first paired, then mapped
 * through a function computing AND or OR, and a single input is mapped to its negation.
 */
package tv.velbedex.velbedex.util;

import quince.Function;
import quince.ImmutablePair;

import tv.velbedex.binding.ReadonlyProperty;
import tv.velbedex.binding.adapter.PropertyAdapters;

public final class BooleanProperty {
    private BooleanProperty() {
        // util
    }

    public static ReadonlyProperty<Boolean> and(ReadonlyProperty<Boolean> a,
                                                ReadonlyProperty<Boolean> b) {
        // Both inputs are paired so that one mapping function can see both current values
        // together.
        ReadonlyProperty<ImmutablePair<Boolean, Boolean>> c = PropertyAdapters.pair(a, b);
        return PropertyAdapters.create(c, new Function<ImmutablePair<Boolean, Boolean>, Boolean>() {
            @Override
            public Boolean apply(ImmutablePair<Boolean, Boolean> val) {
                // The result is true only when both sides are true.
                return val.left && val.right;
            }
        });
    }

    public static ReadonlyProperty<Boolean> or(ReadonlyProperty<Boolean> a,
                                               ReadonlyProperty<Boolean> b) {
        ReadonlyProperty<ImmutablePair<Boolean, Boolean>> c = PropertyAdapters.pair(a, b);
        return PropertyAdapters.create(c, new Function<ImmutablePair<Boolean, Boolean>, Boolean>() {
            @Override
            public Boolean apply(ImmutablePair<Boolean, Boolean> val) {
                // The result is true when either side is true.
                return val.left || val.right;
            }
        });
    }

    public static ReadonlyProperty<Boolean> not(ReadonlyProperty<Boolean> a) {
        return PropertyAdapters.create(a, new Function<Boolean, Boolean>() {
            @Override
            public Boolean apply(Boolean val) {
                return !val;
            }
        });
    }
}
