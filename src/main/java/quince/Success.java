/*
 * Success side of Either holding one non-null value: isSuccess is true, getSuccess returns the
 * value, and getError throws IllegalStateException naming the value through toString.
 */
package quince;

/**
 * Holds a success object.
 *
 * @see Either
 */
public final class Success<Err, Succ> extends Either<Err, Succ> {
    private final Succ successObject;

    public static <Err, Succ> Success<Err, Succ> create(Succ obj) {
        return new Success<>(obj);
    }

    private Success(Succ successObject) {
        // A null value is rejected here with a NullPointerException.
        this.successObject = Preconditions.checkNotNull(successObject);
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public Err getError() {
        throw new IllegalStateException("Cannot get error from: " + toString());
    }

    @Override
    public Succ getSuccess() {
        return successObject;
    }

    @Override
    public String toString() {
        return "Success(" + successObject + ")";
    }
}
