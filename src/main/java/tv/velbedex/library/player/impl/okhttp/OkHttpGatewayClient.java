/*
 * Sends gateway requests synchronously through one shared OkHttp client and passes the raw body of
 * a successful reply to the inherited parseResponse. A GET comes from a URI and is keyed by the
 * URI's path. A POST carries an AMF-encoded message and is keyed by the message's function name.
 * Any status other than 200, and any I/O failure, surfaces as a GatewayException with the
 * UNSUCCESSFUL code.
 */
package tv.velbedex.library.player.impl.okhttp;

import java.io.IOException;
import java.net.URI;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.library.player.impl.gateway.GatewayClient;
import tv.velbedex.library.player.impl.gateway.GatewayErrorCode;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.rtmp.AmfMessage;
import tv.velbedex.library.player.impl.rtmp.AmfObject;

/**
 * GatewayClient implementation based on the OkHttp HTTP client.
 */
public class OkHttpGatewayClient extends GatewayClient {

  /**
   * Content type of every POST body built by createPostRequest.
   */
  private final static MediaType AMF = MediaType.parse("application/x-amf; charset=utf-8");

  private final static Logger logger = LoggerFactory.getLogger(OkHttpGatewayClient.class);

  /**
   * One client instance is reused for every request made by this gateway object.
   */
  private final OkHttpClient client = new OkHttpClient();

  @Override
  protected AmfObject get(URI uri) throws GatewayException {
    try {
      Request request = createGetRequest(uri);
      byte[] data = executeCall(request);
      return parseResponse(uri.getPath(), data);
    } catch (IOException e) {
      throw new GatewayException("Unsuccessful GET request.", GatewayErrorCode.UNSUCCESSFUL, e);
    }
  }

  @Override
  protected AmfObject post(String uri, AmfMessage message) throws GatewayException {
    try {
      Request request = createPostRequest(uri, message);
      byte[] data = executeCall(request);
      return parseResponse(message.funcname, data);
    } catch (IOException e) {
      throw new GatewayException("Unsuccessful POST request.", GatewayErrorCode.UNSUCCESSFUL, e);
    }
  }

  private Request createGetRequest(URI uri) throws IOException {
    URL url = uri.toURL();
    return new Request.Builder()
      .url(url)
      .build();
  }

  private Request createPostRequest(String uri, AmfMessage message) throws GatewayException, IOException {
    URL url = new URL(uri);
    byte[] data = buildRequestData(message);
    RequestBody body = RequestBody.create(AMF, data);
    Request.Builder builder = new Request.Builder();
    builder.url(url);
    builder.post(body);
    return builder.build();
  }

  private byte[] executeCall(Request request) throws GatewayException, IOException {
    // execute blocks the calling thread until the response headers arrive or the call fails.
    Response response = client.newCall(request).execute();
    try {
      checkResponse(response);
    } catch (GatewayException e) {
      // The body is closed before rethrowing so that a rejected response does not keep its
      // connection open.
      response.body().close();
      throw e;
    }
    // bytes() reads the entire body into memory.
    return response.body().bytes();
  }

  private void checkResponse(Response response) throws GatewayException {
    String message = String.format("Response status: %d %s", response.code(), response.message());
    int status = response.code();
    // Only exactly 200 passes, so a 201 or a 204 also throws, with a message such as "Response
    // status: 204 No Content".
    if (status == 200) return;

    throw new GatewayException(message, GatewayErrorCode.UNSUCCESSFUL);
  }

}
