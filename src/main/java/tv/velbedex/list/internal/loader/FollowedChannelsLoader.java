/*
 * Pages through a user's followed channels on RgwClient with a session id and user name, fifty per
 * page. It stops once the last response's total shows that every page has been asked for.
 */
package tv.velbedex.list.internal.loader;

import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;

import tv.velbedex.list.internal.converter.GwChannelConverter;
import tv.velbedex.list.internal.data.FollowedChannelsResponse;
import tv.velbedex.list.internal.data.GwChannel;
import tv.velbedex.list.internal.loader.impl.ListLoaderImpl;
import tv.velbedex.list.internal.rgw.RgwClient;

public class FollowedChannelsLoader extends ListLoaderImpl<GwChannel, FollowedChannelsResponse> {
	private static final int PAGE_SIZE = 50;
	private static final Logger logger = LoggerFactory.getLogger(FollowedChannelsLoader.class);

	private final RgwClient rgwClient;
	final String sessionId;
	final String userName;
	@Nullable
	private FollowedChannelsResponse lastResponse;
	private int loadedPages = 1;

	public FollowedChannelsLoader(RgwClient rgwClient,
								  String sessionId,
								  String userName) {
		super(new GwChannelConverter());
		this.rgwClient = rgwClient;
		this.sessionId = sessionId;
		this.userName = userName;
	}

	@Override
	protected Call<FollowedChannelsResponse> createNextCall() {
		Call<FollowedChannelsResponse> call = null;
		// Pages asked for so far number loadedPages - 1. With a total of 120, pages 1 to 3 are
		// fetched, then 120 > 150 fails and null is returned. The check uses the last parsed
		// response, so calls made before one arrives are not limited.
		if (lastResponse == null || lastResponse.total > (loadedPages - 1) * PAGE_SIZE) {
			call = rgwClient.listFollowedChannels(loadedPages, PAGE_SIZE, sessionId, userName);
			loadedPages++;
		}
		return call;
	}

	@Override
	protected List<GwChannel> parseResponse(FollowedChannelsResponse lastResponse) {
		this.lastResponse = lastResponse;
		return lastResponse.channels;
	}

	@Override
	protected void reset() {
		lastResponse = null;
		loadedPages = 1;
	}
}
