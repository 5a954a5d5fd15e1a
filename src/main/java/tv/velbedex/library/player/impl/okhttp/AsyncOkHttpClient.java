/*
 * Runs each GET through OkHttp's asynchronous queue and turns its callback into a settable future,
 * which the caller gets at once.
 */
package tv.velbedex.library.player.impl.okhttp;

import java.io.IOException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import quince.concurrent.ListenableFuture;
import quince.concurrent.SettableFuture;

import tv.velbedex.library.player.impl.http.HttpClient;
import tv.velbedex.library.player.impl.http.HttpResponse;

public class AsyncOkHttpClient implements HttpClient {

  @Override
  public ListenableFuture<HttpResponse> get(URL url) {
    OkHttpClient client = new OkHttpClient();
    Request request = new Request.Builder()
      .url(url)
      .build();
    CallbackWrapper wrapper = new CallbackWrapper();
    Call call = client.newCall(request);
    // enqueue returns immediately, and one of the two callbacks below later completes the future
    // on an OkHttp dispatcher thread.
    call.enqueue(wrapper);
    return wrapper.future;
  }

  static class CallbackWrapper implements Callback {
    SettableFuture<HttpResponse> future = SettableFuture.create();

    private CallbackWrapper() {
    }

    @Override public void onResponse(Call call, Response response) throws IOException {
      // Any response that arrives completes the future normally, whatever its status code, so a
      // 404 comes back as a value and not as an exception.
      future.set(new OkHttpResponse(response));
    }

    @Override public void onFailure(Call call, IOException e) {
      // Transport failures, such as a refused connection, complete the future with the
      // IOException.
      future.setException(e);
    }

  }

}
