/*
 * Success side of Result. It holds the value, answers true to isSuccess, and exposes the value
 * both directly and through getSuccessOptional. getError throws IllegalStateException with a
 * message that includes the Success(...) text from toString.
 */
package tv.velbedex.utils;

import quince.Optional;
import quince.Preconditions;

public class Success2<Err, Succ> extends Result<Err, Succ> {
    
    private Succ value;
    
    public static <Err, Succ> Success2<Err, Succ> of(Succ value) {
        return new Success2<Err, Succ>(value);
    }
    
    /**
     * Re-types only the error parameter through an unchecked cast; a Result that is not a Success2
     * raises ClassCastException here.
     */
    public static <Err, Succ, E> Success2<E, Succ> cast(Result<Err, Succ> result) {
        return (Success2<E, Succ>)result;
    }
    private Success2(Succ value) {
        this.value = Preconditions.checkNotNull(value);
    }
    
    @Override
    public boolean isFailure() {
        return false;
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
        return value;
    }
    
    @Override
    public String toString() {
        return String.format("Success(%s)", value);
    }
    
    @Override
    public Optional<Succ> getSuccessOptional() {
        return Optional.of(value);
    }
    
    @Override
    public Optional<Err> getErrorOptional() {
        return Optional.absent();
    }
}
