/*
 * Failure side of Result. It holds the error, answers true to isFailure, and exposes the error
 * both directly and through getErrorOptional. getSuccess throws IllegalStateException with a
 * message that includes the Error(...) text from toString.
 */
package tv.velbedex.utils;

import quince.Optional;
import quince.Preconditions;

public class Failure<Err, Succ> extends Result<Err, Succ> {
    
    private Err error;
    
    public static <Err, Succ> Failure<Err, Succ> of(Err error) {
        return new Failure<Err, Succ>(error);
    }
    
    /**
     * Re-types only the success parameter through an unchecked cast; a Result that is not a
     * Failure raises ClassCastException here.
     */
    public static <Err, Succ, S> Failure<Err, S> cast(Result<Err, Succ> result) {
        return (Failure<Err, S>)result;
    }
    
    private Failure(Err error) {
        this.error = Preconditions.checkNotNull(error);
    }
    
    @Override
    public boolean isFailure() {
        return true;
    }
    
    @Override
    public boolean isSuccess() {
        return false;
    }
    
    @Override
    public Err getError() {
        return error;
    }
    
    @Override
    public Succ getSuccess() {
        throw new IllegalStateException("Cannot get success from: " + toString());
    }
    
    @Override
    public String toString() {
        return String.format("Error(%s)", error);
    }
    
    @Override
    public Optional<Succ> getSuccessOptional() {
        return Optional.absent();
    }
    
    @Override
    public Optional<Err> getErrorOptional() {
        return Optional.of(error);
    }
}
