/*
 * Holds either an error or a success value; Failure and Success2 each implement one side and
 * answer isFailure and isSuccess oppositely.
 */
package tv.velbedex.utils;

import quince.Optional;

public abstract class Result<Err, Succ> {
    
    public abstract boolean isFailure();
    
    public abstract boolean isSuccess();
    
    public abstract Err getError();
    
    public abstract Succ getSuccess();
    
    public abstract Optional<Succ> getSuccessOptional();
    
    public abstract Optional<Err> getErrorOptional();
}
