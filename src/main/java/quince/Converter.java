package quince;

import javax.annotation.Nullable;

/**
 * A two-way conversion between A and B, modelled on Guava's Converter. Null always converts to
 * null in both directions without reaching doForward/doBackward.
 * <p>
 * Unlike Guava, a null result of doForward/doBackward is passed on instead of failing:
 * OptionalConverter maps absent to null, and ChannelCodeConverter maps an unknown code to null.
 */
public abstract class Converter<A, B> {
    private transient Converter<B, A> reverse;

    protected Converter() {
    }

    protected abstract B doForward(A a);

    protected abstract A doBackward(B b);

    @Nullable
    public final B convert(@Nullable A a) {
        return (a == null) ? null : doForward(a);
    }

    @Nullable
    final A convertBackward(@Nullable B b) {
        return (b == null) ? null : doBackward(b);
    }

    /** Returns the inverse converter; reversing it again gives back this converter. */
    public Converter<B, A> reverse() {
        Converter<B, A> result = reverse;
        if (result == null) {
            final Converter<A, B> original = this;
            result = reverse = new Converter<B, A>() {
                @Override
                protected A doForward(B b) {
                    return original.convertBackward(b);
                }

                @Override
                protected B doBackward(A a) {
                    return original.convert(a);
                }

                @Override
                public Converter<A, B> reverse() {
                    return original;
                }

                @Override
                public String toString() {
                    return original + ".reverse()";
                }
            };
        }
        return result;
    }

    /**
     * Returns a converter that applies this converter and then {@code secondConverter} forward,
     * and the two reverse conversions in the opposite order backward.
     */
    public final <C> Converter<A, C> andThen(final Converter<B, C> secondConverter) {
        Preconditions.checkNotNull(secondConverter);
        final Converter<A, B> first = this;
        return new Converter<A, C>() {
            @Override
            protected C doForward(A a) {
                return secondConverter.convert(first.convert(a));
            }

            @Override
            protected A doBackward(C c) {
                return first.convertBackward(secondConverter.convertBackward(c));
            }

            @Override
            public String toString() {
                return first + ".andThen(" + secondConverter + ")";
            }
        };
    }
}
