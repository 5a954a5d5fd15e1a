/*
 * Builds derived read-only properties from existing ones. create hands off to
 * ReadonlyPropertyAdapter, and pair merges two sources into one property of ImmutablePairs. The
 * pair keeps its own SimpleProperty, which listeners on both sources feed. get reads the sources
 * directly, while subscribers are notified through that internal property. The source listeners
 * reach the pair only through weak references, so the sources don't keep it alive. Finalization
 * drops both source subscriptions.
 */
package tv.velbedex.binding.adapter;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import quince.Function;
import quince.ImmutablePair;

import tv.velbedex.binding.ChangeListener;
import tv.velbedex.binding.ListenerHandle;
import tv.velbedex.binding.Property;
import tv.velbedex.binding.ReadonlyProperty;
import tv.velbedex.binding.SimpleProperty;

/**
 * Static factories for derived read-only properties.
 */
public final class PropertyAdapters {

    private PropertyAdapters() {}

    /**
     * Read-only view of a property through function.
     */
    public static <T, R> ReadonlyProperty<R> create(ReadonlyProperty<T> property, Function<T, R> function) {
        return ReadonlyPropertyAdapter.create(property, function);
    }

    /**
     * Property holding both values, which changes whenever either source changes.
     */
    public static <A, B> ReadonlyProperty<ImmutablePair<A, B>> pair(ReadonlyProperty<A> left, ReadonlyProperty<B> right) {
        return new PairProperty<A, B>(left, right);
    }

    private static final class PairProperty<A, B> implements ReadonlyProperty<ImmutablePair<A, B>> {

        private final ReadonlyProperty<A> left;
        private final ReadonlyProperty<B> right;
        /**
         * Holds the last combined pair and owns the subscriber list. Both source listeners write
         * into it.
         */
        private final Property<ImmutablePair<A, B>> derivedProperty;
        private final ListenerHandle leftHandle;
        private final ListenerHandle rightHandle;

        PairProperty(ReadonlyProperty<A> left, ReadonlyProperty<B> right) {
            this.left = left;
            this.right = right;
            // Seeded with the current values; the first callbacks of the subscribes below carry the
            // same values, so they notify nobody.
            this.derivedProperty = SimpleProperty.create(get());
            // The listeners come from static methods that capture only a WeakReference. A source's
            // listener list therefore holds no strong path back to this pair.
            this.leftHandle = left.subscribe(leftListener(this));
            this.rightHandle = right.subscribe(rightListener(this));
        }

        private static <A, B> ChangeListener<A> leftListener(PairProperty<A, B> pair) {
            final WeakReference<PairProperty<A, B>> pairRef = new WeakReference<PairProperty<A, B>>(pair);
            return new ChangeListener<A>() {
                @Override public void onChange(A value) {
                    PairProperty<A, B> target = pairRef.get();
                    if (target != null) {
                        // Rebuilds the pair from the new left value and the right source's current
                        // value. Once the pair has been collected, the callback does nothing.
                        target.derivedProperty.set(ImmutablePair.of(value, target.right.get()));
                    }
                }
            };
        }

        private static <A, B> ChangeListener<B> rightListener(PairProperty<A, B> pair) {
            final WeakReference<PairProperty<A, B>> pairRef = new WeakReference<PairProperty<A, B>>(pair);
            return new ChangeListener<B>() {
                @Override public void onChange(B value) {
                    PairProperty<A, B> target = pairRef.get();
                    if (target != null) {
                        // Mirrors the left listener: the new right value is paired with the left
                        // source's current value.
                        target.derivedProperty.set(ImmutablePair.of(target.left.get(), value));
                    }
                }
            };
        }

        /**
         * Reads both sources fresh on each call instead of returning the value cached in
         * derivedProperty.
         */
        @Override public ImmutablePair<A, B> get() {
            return ImmutablePair.of(left.get(), right.get());
        }

        @Override public ListenerHandle subscribe(ChangeListener<ImmutablePair<A, B>> changeListener) {
            // Subscribers attach to the internal property, so they are notified only when a source
            // change alters the combined pair.
            return derivedProperty.subscribe(changeListener);
        }

        @Override public ListenerHandle subscribe(ChangeListener<ImmutablePair<A, B>> changeListener, @Nullable Executor executor) {
            return derivedProperty.subscribe(changeListener, executor);
        }

        /**
         * Drops both source subscriptions when finalized. super.finalize always runs.
         */
        @Override protected void finalize() throws Throwable {
            try {
                leftHandle.unsubscribe();
                rightHandle.unsubscribe();
            } finally {
                super.finalize();
            }
        }
    }

}
