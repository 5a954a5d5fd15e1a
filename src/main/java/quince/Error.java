package quince;

/**
 * Holds an error object. Callers outside this package write it as {@code quince.Error}, since the
 * simple name clashes with {@link java.lang.Error}.
 *
 * @see Either
 */
public final class Error<Err, Succ> extends Either<Err, Succ> {
    private final Err errorObject;

    public static <Err, Succ> Error<Err, Succ> create(Err obj) {
        return new Error<>(obj);
    }

    private Error(Err errorObject) {
        this.errorObject = Preconditions.checkNotNull(errorObject);
    }

    @Override
    public boolean isSuccess() {
        return false;
    }

    @Override
    public Err getError() {
        return errorObject;
    }

    @Override
    public Succ getSuccess() {
        throw new IllegalStateException("Cannot get success from: " + toString());
    }

    @Override
    public String toString() {
        return "Error(" + errorObject + ")";
    }
}
