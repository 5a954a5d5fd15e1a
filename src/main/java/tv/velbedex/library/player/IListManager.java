/*
 * Query contract for channel listings: one typed search for each channel kind plus a generic
 * search. Every method returns either a gateway exception or a paged result of channels, so
 * failures come back as values rather than being thrown.
 */
package tv.velbedex.library.player;

import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.data.PagedGatewayResult;
import tv.velbedex.library.player.data.searchparams.LiveSearchParameters;
import tv.velbedex.library.player.data.searchparams.RecordedSearchParameters;
import tv.velbedex.library.player.data.searchparams.SearchParameters;
import tv.velbedex.library.player.data.searchparams.UpcomingSearchParameters;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.utils.Either;

public interface IListManager {
  Either<GatewayException, PagedGatewayResult<Channel>> searchLive(LiveSearchParameters params);
  Either<GatewayException, PagedGatewayResult<Channel>> searchRecorded(RecordedSearchParameters params);
  Either<GatewayException, PagedGatewayResult<Channel>> searchUpcoming(UpcomingSearchParameters params);
  /**
   * Generic entry point that accepts a parameter object with any type argument.
   */
  Either<GatewayException, PagedGatewayResult<Channel>> search(SearchParameters<?> params);
}
