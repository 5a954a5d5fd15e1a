/*
 * Source of channel search results. Each search returns either a GatewayException or one page of
 * channels, and further calls manage followed channel IDs.
 */
package tv.velbedex.list;

import tv.velbedex.channel.Channel;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.list.searchparams.SearchParameters;
import tv.velbedex.utils.Result;

public interface IListManager {

	Result<GatewayException, PagedGatewayResult<Channel>> search(SearchParameters<?> searchParameters, String context, String pageToken);

	void clearFollowedChannelIds();

	void getFollowedChannelIds(String username, String password);
}
