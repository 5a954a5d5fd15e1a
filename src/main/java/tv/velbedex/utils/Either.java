package tv.velbedex.utils;

import com.google.common.base.Optional;

/**
 * Either can be used to return an {@link Error} or a {@link Success} result.
 * Client has to check whether the result is an {@link Error} or a {@link Success} before getting the result.
 *
 * @param <Err>  error type
 * @param <Succ> success type
 */
public abstract class Either<Err, Succ> {

  public abstract boolean isError();

  public abstract boolean isSuccess();

  public abstract Err getError();

  public abstract Succ getSuccess();

  public abstract Optional<Succ> successOpt();

  public abstract Optional<Err> errorOpt();

}
