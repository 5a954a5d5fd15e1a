/*
 * Adapts Retrofit's asynchronous callback to a Guava SettableFuture: a successful call completes
 * the future with the body, a failure completes it exceptionally with the RetrofitError, and the
 * raw Response is discarded.
 */
package tv.velbedex.util.retrofit;

import com.google.common.util.concurrent.SettableFuture;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RetrofitCallbackToFuture<T> implements Callback<T> {

  private final SettableFuture<T> future;

  public static <T> RetrofitCallbackToFuture<T> create(SettableFuture<T> future) {
    return new RetrofitCallbackToFuture<>(future);
  }

  private RetrofitCallbackToFuture(SettableFuture<T> future) {
    this.future = future;
  }

  @Override
  public void success(T value, Response response) {
    future.set(value);
  }

  @Override
  public void failure(RetrofitError error) {
    future.setException(error);
  }

}
