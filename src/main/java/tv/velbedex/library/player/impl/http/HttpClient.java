/*
 * Asynchronous HTTP GET contract: a URL goes in and a future HttpResponse comes out.
 */
package tv.velbedex.library.player.impl.http;

import java.net.URL;

import quince.concurrent.ListenableFuture;

public interface HttpClient {

  ListenableFuture<HttpResponse> get(URL url);
}
