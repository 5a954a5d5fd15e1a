package quince;

/**
 * Either can be used to return an {@link Error} or a {@link Success} result. Client has to check
 * whether the result is an {@link Error} or a {@link Success} before getting the result.
 *
 * @param <Err>  error type
 * @param <Succ> success type
 */
public abstract class Either<Err, Succ> {

    public abstract boolean isSuccess();

    /** @throws IllegalStateException on a {@link Success} */
    public abstract Err getError();

    /** @throws IllegalStateException on an {@link Error} */
    public abstract Succ getSuccess();
}
