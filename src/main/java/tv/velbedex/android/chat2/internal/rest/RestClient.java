/*
 * Builds a Retrofit client for the server-resolver base url. It exposes the generated RestService
 * together with the single-thread executor on which its callbacks run.
 */
package tv.velbedex.android.chat2.internal.rest;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.util.concurrent.ScheduledThreadPoolExecutor;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The REST API to query chat servers available.
 */
public class RestClient {

  private final ScheduledThreadPoolExecutor executor;

  private final Retrofit retrofit;

  private final RestService service;

  public RestClient(String installationURL) {

    // Maps snake_case JSON names onto camelCase Java fields, e.g. a JSON key last_seen fills a
    // field lastSeen.
    GsonBuilder gsonBuilder = new GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);

    OkHttpClient httpClient = new OkHttpClient.Builder().build();
    // One thread, so response callbacks run one at a time; ServerUrlManager also schedules its
    // delayed retries on this same executor.
    executor = new ScheduledThreadPoolExecutor(1);

    retrofit = new Retrofit.Builder()
        .baseUrl(installationURL)
        .client(httpClient)
        .callbackExecutor(executor)
        .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
        .build();

    service = retrofit.create(RestService.class);
  }

  public RestService getRestService() {
    return service;
  }

  public ScheduledThreadPoolExecutor getExecutor() {
    return executor;
  }
}
