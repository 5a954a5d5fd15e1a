/*
 * Pages through the upcoming events of channels a user follows, using a session id and user name,
 * fifty per page. It returns each response's upcoming list and stops when total shows that the
 * pages asked for cover it.
 */
package tv.velbedex.list.internal.loader;

import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;

import tv.velbedex.list.internal.converter.GwEventConverter;
import tv.velbedex.list.internal.data.FollowedUpcomingResponse;
import tv.velbedex.list.internal.data.GwEvent;
import tv.velbedex.list.internal.loader.impl.ListLoaderImpl;
import tv.velbedex.list.internal.rgw.RgwClient;

public class FollowedUpcomingLoader extends ListLoaderImpl<GwEvent, FollowedUpcomingResponse> {
	private static final int PAGE_SIZE = 50;
	private static final Logger logger = LoggerFactory.getLogger(FollowedUpcomingLoader.class);

	private final RgwClient rgwClient;
	final String sessionId;
	final String userName;
	@Nullable
	private FollowedUpcomingResponse lastResponse;
	private int loadedPages = 1;

	public FollowedUpcomingLoader(RgwClient rgwClient,
								  String sessionId,
								  String userName) {
		super(new GwEventConverter());
		this.rgwClient = rgwClient;
		this.sessionId = sessionId;
		this.userName = userName;
	}

	@Override
	protected Call<FollowedUpcomingResponse> createNextCall() {
		Call<FollowedUpcomingResponse> call = null;
		// With a total of 50, page 1 is fetched, then 50 > 50 fails and null is returned; a total
		// of 0 likewise stops after page 1. Before any response is parsed, lastResponse is null,
		// so the request always goes out.
		if (lastResponse == null || lastResponse.total > (loadedPages - 1) * PAGE_SIZE) {
			call = rgwClient.listFollowedUpcoming(loadedPages, PAGE_SIZE, sessionId, userName);
			loadedPages++;
		}
		return call;
	}

	@Override
	protected List<GwEvent> parseResponse(FollowedUpcomingResponse lastResponse) {
		this.lastResponse = lastResponse;
		return lastResponse.upcoming;
	}

	@Override
	protected void reset() {
		lastResponse = null;
		// Both fields are cleared together; otherwise the total check would run against a stale
		// response.
		loadedPages = 1;
	}
}
