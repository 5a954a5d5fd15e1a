/*
 * Routes Retrofit's RestAdapter log output to an SLF4J logger at debug level, tagging each message
 * with a Retrofit prefix.
 */
package tv.velbedex.util.retrofit;

import org.slf4j.Logger;

import retrofit.RestAdapter;

public class RetrofitSLF4JLogger implements RestAdapter.Log {

  private final Logger logger;

  public RetrofitSLF4JLogger(Logger logger) {
    this.logger = logger;
  }

  @Override
  public void log(String message) {
    logger.debug("[Retrofit] {}", message);
  }
}
