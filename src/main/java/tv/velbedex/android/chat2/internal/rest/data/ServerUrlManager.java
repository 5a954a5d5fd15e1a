/*
 * Hands out chat server urls from a list fetched via RestService, reloading it when it is empty,
 * exhausted or more than an hour old. A caller calls requestUrl, gets the url through
 * UrlSelectListener, and reports a broken url with urlFailed so the next requestUrl moves past it.
 * After a failed url, the next try runs after a random delay on the RestClient executor. Reloads
 * count toward MAX_RELOAD, after which the manager aborts until reset.
 */
package tv.velbedex.android.chat2.internal.rest.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.android.chat2.internal.rest.RestClient;
import tv.velbedex.android.chat2.internal.rest.RestService;

/**
 * Selects a chat server url from the list queried from the server resolver,
 * moving on to the next one when a url fails and reloading the list when needed.
 */
public class ServerUrlManager {

  private static final Logger logger = LoggerFactory.getLogger(ServerUrlManager.class);

  /**
   * Caps how many list reloads in a row requestUrl starts without getting a url. retries is set
   * back to zero when a reload gives urls or when this cap is reached.
   */
  private static final int MAX_RELOAD = 5;

  /**
   * Source of the 100 to 1200 ms jitter: nextInt(1101) yields 0..1100, plus 100.
   */
  private Random random =  new Random();

  public static class ServerUrls {

    public final ArrayList<ServerUrl> nodes;

    public ServerUrls(ArrayList<ServerUrl> nodes) {
      // A null list becomes an empty one, so nodes is not null for instances built through this
      // constructor.
      this.nodes = (nodes == null ? new ArrayList<ServerUrl>() : nodes);
    }

    @Override
    public String toString() {
      return "ServerUrls{" +
          "nodes=" + nodes +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ServerUrls that = (ServerUrls) o;

      return nodes.equals(that.nodes);
    }

    @Override
    public int hashCode() {
      return nodes.hashCode();
    }
  }

  /**
   * The server url that might serve web socket connections.
   */
  public static class ServerUrl {

    public final String url;
    public final int score;
    /**
     * Set only through fail(). It takes part in equals and hashCode, so marking a url failed
     * changes both.
     */
    private boolean failed;

    public ServerUrl(String url, int score) {
      this.url = url;
      this.score = score;
      this.failed = false;
    }

    public void fail() {
      failed = true;
    }

    public boolean failed() {
      return failed;
    }

    @Override
    public String toString() {
      return "ServerUrl{" +
          "url='" + url + '\'' +
          ", score=" + score +
          ", failed=" + failed +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ServerUrl serverUrl = (ServerUrl) o;

      if (score != serverUrl.score) return false;
      if (failed != serverUrl.failed) return false;
      return url.equals(serverUrl.url);

    }

    @Override
    public int hashCode() {
      int result = url.hashCode();
      result = 31 * result + score;
      result = 31 * result + (failed ? 1 : 0);
      return result;
    }
  }

  /**
   * Receives the selected url or the error that prevented selecting one.
   */
  public interface UrlSelectListener {
    void onUrlSelected(String url);
    void onError(Exception e);
  }

  private final RestService restService;
  private final ScheduledThreadPoolExecutor executor;

  /**
   * Starts at 0, so the age check in needsReload is true until the first successful reload.
   */
  private long lastUpdated;
  private ServerUrls urls;
  /**
   * Position of the current url in urls.nodes. requestUrl walks the list in order from 0 and
   * returns any url that has not been failed.
   */
  private int index;
  private boolean aborted;
  private long retries;

  public ServerUrlManager(String serverResolver) {
    this.aborted = false;
    this.index = 0;
    this.urls = new ServerUrls(null);

    RestClient client = new RestClient(serverResolver);
    this.restService = client.getRestService();
    this.executor = client.getExecutor();
  }

  public boolean needsReload() {
    final long now = System.currentTimeMillis();
    boolean needsReload = false;
    needsReload |= urls.nodes.size() == 0;
    needsReload |= index >= urls.nodes.size() ;
    // 60*60*1000 is one hour in milliseconds, so the list counts as stale once more than an hour
    // has passed since lastUpdated.
    needsReload |= now - 60*60*1000 > lastUpdated;
    return needsReload;
  }

  public void requestUrl(final UrlSelectListener listener) {
    if (!needsReload()) {
      final ServerUrl selected = urls.nodes.get(index);
      if (!selected.failed()) {
        listener.onUrlSelected(selected.url);
        return;
      }

      // With three urls and index 1 failed, index moves to 2. If index 2 then fails, index returns
      // to 0 and the list is cleared, so the next call reloads.
      if (index < urls.nodes.size() - 1) {
        index = index + 1;
      } else {
        index = 0;
        urls.nodes.clear();
      }

      // When aborted, no retry is scheduled and control falls through to the reload branch below.
      if (!aborted) {
        executor.schedule(new Runnable() {
          @Override
          public void run() {
            // Checked again at run time because abort() may be called during the delay.
            if (!aborted) {
              requestUrl(listener);
            }
          }
        }, random.nextInt(1101) + 100, TimeUnit.MILLISECONDS);
        return;
      }

    }

    // After MAX_RELOAD reloads without a url, the manager aborts and reports a fatal error. Delayed
    // retries stay stopped until reset() is called.
    if (retries == MAX_RELOAD) {
      retries = 0;
      abort();
      listener.onError(new ServerProviderFatalError("Error connecting to offered chat servers: Maximum number of retries (" + MAX_RELOAD + ") reached."));
    } else {
      retries++;
      restService.getChatServerUrls().enqueue(new Callback<ServerUrls>() {
        @Override
        public void onResponse(Call<ServerUrls> call, Response<ServerUrls> response) {
          if (response.isSuccessful()) {
            // The new list replaces the old one, so failed marks from earlier urls are dropped and
            // selection restarts at index 0.
            ServerUrlManager.this.urls = response.body();
            index = 0;
            lastUpdated = System.currentTimeMillis();
            if (urls.nodes.size() > 0) {
              retries = 0;
              listener.onUrlSelected(getUrl());
            } else if (!aborted) {
              // An empty list counts as a reload without a url: retries stays raised and the
              // delayed call reloads again.
              executor.schedule(new Runnable() {
                @Override
                public void run() {
                  if (!aborted) {
                    requestUrl(listener);
                  }
                }
              }, random.nextInt(1101) + 100, TimeUnit.MILLISECONDS);
            }
          } else {
            String error;
            try {
              // The HTTP error body text becomes the exception message; if reading it throws, the
              // status message is used.
              error = response.errorBody().string();
            } catch (IOException e) {
              error = response.message();
            }
            // HTTP errors and network failures go to the listener without a retry being scheduled.
            listener.onError(new ServerResponseError(error));
          }
        }

        @Override
        public void onFailure(Call<ServerUrls> call, Throwable t) {
          listener.onError(new ServerResponseFail("Could not get server list.", t));
        }
      });
    }
  }

  private String getUrl() {
    return urls.nodes.get(index).url;
  }

  public void urlFailed() {
    // The bounds check makes the call a no-op when the list is empty or index is past its end,
    // e.g. after the list was cleared.
    if (index < urls.nodes.size()) {
      urls.nodes.get(index).fail();
    }
  }

  public void reset() {
    // Clears only the abort flag and schedules nothing, so a new requestUrl call is needed to
    // resume.
    aborted = false;
  }

  public void abort() {
    aborted = true;
  }

  public static class ServerProviderFatalError extends Exception {
    ServerProviderFatalError(String s) {
      super(s);
    }
  }

  public static class ServerResponseError extends Exception {
    ServerResponseError(String s) {
      super(s);
    }
  }

  public static class ServerResponseFail extends Exception {
    ServerResponseFail(String s, Throwable t) {
      super(s, t);
    }
  }


}
