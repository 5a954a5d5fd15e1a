/*
 * Base of a two-way result that holds either an error or a success value.
 */
package tv.velbedex.library.player.impl.util;

public abstract class Either<Err, Succ> {
    
    public abstract boolean isError();
    public abstract boolean isSuccess();
    public abstract Err getError();
    public abstract Succ getSuccess();

}
