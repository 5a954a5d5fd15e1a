/*
 * Success side of Either. It holds only a success value and reports isSuccess true. Asking it for
 * an error throws IllegalStateException. The from method re-types the error parameter of an
 * existing Success without copying it.
 */
package tv.velbedex.library.player.impl.util;

public class Success<Err, Succ> extends Either<Err, Succ> {

    private Succ successObject;


    public static <Err, Succ> Success<Err, Succ> create(Succ obj) {
        return new Success<Err, Succ>(obj);
    }
    
    public static <Err, Succ, E> Success<E, Succ> from(Either<Err, Succ> success) {
        // The runtime check covers only the Success class, so an Error argument throws
        // ClassCastException; changing the error type is unchecked and harmless because no error
        // value exists.
        return (Success<E, Succ>) success;
    }

    private Success(Succ successObject) {
        this.successObject = successObject;
    }

    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public boolean isSuccess() {
        return true;
    }

    @Override
    public Err getError() {
        throw new IllegalStateException("This is Success object, not Error object");
    }

    @Override
    public Succ getSuccess() {
        return successObject;
    }
    
    @Override
    public String toString() {
        // For a success value of "ok", the result is "Success(ok)".
        return String.format("Success(%s)", successObject);
    }

}
