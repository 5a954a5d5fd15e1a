package tv.velbedex.android.chat2.internal.rest;

import retrofit2.Call;
import retrofit2.http.GET;

import tv.velbedex.android.chat2.internal.rest.data.ServerUrlManager;

/**
 * Responsible for querying the available chat servers.
 */
public interface RestService {

  /**
   * The leading slash resolves against the host root, dropping any path in the base URL.
   */
  @GET("/nodes/websocket")
  Call<ServerUrlManager.ServerUrls> getChatServerUrls();
}
