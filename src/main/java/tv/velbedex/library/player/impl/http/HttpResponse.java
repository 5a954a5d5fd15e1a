/*
 * Minimal view of an HTTP response: its status code and its whole body as bytes.
 */
package tv.velbedex.library.player.impl.http;

import java.io.IOException;

public interface HttpResponse {

  int code();

  byte[] responseAsBytes() throws IOException;

}
