/*
 * The success branch of Either holds a non-null result. isSuccess is true, and the value is
 * available through getSuccess and successOpt. getError throws IllegalStateException.
 */
package tv.velbedex.utils;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

/**
 * Holds a success object.
 * @see Either
 * 
 * @param <Err> error type
 * @param <Succ> success type
 */
public class Success<Err, Succ> extends Either<Err, Succ> {

  public static <Err, Succ> Success<Err, Succ> create(Succ obj) {
    return new Success<Err, Succ>(obj);
  }

  /**
   * The unchecked cast only changes the error type parameter, which a Success never uses. Passing
   * an Error throws ClassCastException.
   */
  public static <Err, Succ, E> Success<E, Succ> from(Either<Err, Succ> success) {
    return (Success<E, Succ>) success;
  }

  private Succ successObject;

  private Success(Succ successObject) {
    // Rejecting null with NullPointerException keeps Optional.of in successOpt from failing.
    this.successObject = Preconditions.checkNotNull(successObject);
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
    throw new IllegalStateException("Cannot get error from: " + toString());
  }

  @Override
  public Succ getSuccess() {
    return successObject;
  }

  @Override
  public String toString() {
    return String.format("Success(%s)", successObject);
  }

  @Override
  public Optional<Succ> successOpt() {
    return Optional.of(successObject);
  }

  @Override
  public Optional<Err> errorOpt() {
    return Optional.absent();
  }

}
