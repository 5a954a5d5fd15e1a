/*
 * The error branch of Either holds a non-null error value. isError is true, and the value is
 * available through getError and errorOpt. getSuccess throws IllegalStateException.
 */
package tv.velbedex.utils;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * Holds an Error object.
 * @see Either
 * 
 * @param <Err> error type
 * @param <Succ> success type
 */
public class Error<Err, Succ> extends Either<Err, Succ> {

  public static <Err, Succ> Error<Err, Succ> create(Err obj) {
    return new Error<Err, Succ>(obj);
  }

  /**
   * The unchecked cast only changes the success type parameter, which an Error never uses. Passing
   * a Success throws ClassCastException.
   */
  public static <Err, Succ, S> Error<Err, S> from(Either<Err, Succ> error) {
    return (Error<Err, S>) error;
  }

  private Err errorObject;

  private Error(Err errorObject) {
    // checkNotNull throws NullPointerException on null, which keeps Optional.of in errorOpt from
    // failing.
    this.errorObject = Preconditions.checkNotNull(errorObject);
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
    throw new IllegalStateException("Cannot get success from: " + toString());
  }

  @Override
  public String toString() {
    return String.format("Error(%s)", errorObject);
  }

  @Override
  public Optional<Succ> successOpt() {
    return Optional.absent();
  }

  @Override
  public Optional<Err> errorOpt() {
    return Optional.of(errorObject);
  }
}
