/*
 * Error side of Either. It holds only an error value and reports isError true. Asking it for the
 * success value throws IllegalStateException with the error's text. The from method recasts an
 * existing Error to a different success type parameter without copying it.
 */
package tv.velbedex.library.player.impl.util;

public class Error<Err, Succ> extends Either<Err, Succ> {
    
    private static final String TAG = "Error";

    private Err errorObject;


    public static <Err, Succ> Error<Err, Succ> create(Err obj) {
        return new Error<Err, Succ>(obj);
    }
    
    public static <Err, Succ, S> Error<Err, S> from(Either<Err, Succ> error) {
        // Only the erased Error class is checked at runtime, so passing a Success throws
        // ClassCastException; the success type parameter is unchecked and no value of it is ever
        // read.
        return (Error<Err, S>) error;
    }
    
    private Error(Err errorObject) {
        this.errorObject = errorObject;
    }

    @Override
    public boolean isError() {
        return true;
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
        // The message embeds the error's toString, so callers that hit this see which error was
        // stored.
        throw new IllegalStateException("This is Error object, not Success object. Error object is: " + errorObject.toString());
    }
    
    @Override
    public String toString() {
        // For an error value of 42, the result is "Error(42)".
        return String.format("Error(%s)", errorObject);
    }

}
