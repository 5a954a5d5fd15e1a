package tv.velbedex.library.player.impl.okhttp;

import java.io.IOException;

import okhttp3.Response;
import okhttp3.ResponseBody;

import tv.velbedex.library.player.impl.http.HttpResponse;

/**
 * HttpResponse over an OkHttp response. The body can be read once, and reading it closes it.
 */
final class OkHttpResponse implements HttpResponse {

  private final Response response;

  OkHttpResponse(Response response) {
    this.response = response;
  }

  @Override
  public int code() {
    return response.code();
  }

  @Override
  public byte[] responseAsBytes() throws IOException {
    ResponseBody body = response.body();
    return body == null ? new byte[0] : body.bytes();
  }
}
