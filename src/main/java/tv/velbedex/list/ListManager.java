/*
 * Fetches paged channel lists (live, recorded, upcoming, followed broadcasts, followed upcoming,
 * own videos) and turns each reply into Channel objects wrapped in a Result. search picks a
 * private method by the concrete parameter type. Gateway-backed methods pass the AMF reply to
 * parseResult, which reads the total and hands every entry under the extractor's key to a
 * ChannelExtractor. Featured upcoming events and own videos come through the remote client and are
 * mapped directly. The static extractors are shared by every ListManager, and the live extractor
 * keeps a followed-id set that getFollowedChannelIds fills, extractChannel adds to and
 * clearFollowedChannelIds drops.
 */
package tv.velbedex.list;

import static quince.Preconditions.checkArgument;
import static tv.velbedex.android.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Optional;
import quince.Strings;

import retrofit2.Response;

import tv.velbedex.channel.Channel;
import tv.velbedex.channel.ChannelUtils;
import tv.velbedex.channel.LiveChannel;
import tv.velbedex.channel.OwnRecordedChannel;
import tv.velbedex.channel.RecordedChannel;
import tv.velbedex.channel.UpcomingChannel;
import tv.velbedex.library.player.impl.gateway.Gateway;
import tv.velbedex.library.player.impl.gateway.GatewayErrorCode;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.list.searchparams.FollowedBroadcastListParameters;
import tv.velbedex.list.searchparams.FollowedUpcomingListParameters;
import tv.velbedex.list.searchparams.LiveSearchParameters;
import tv.velbedex.list.searchparams.MyVideosListParameters;
import tv.velbedex.list.searchparams.RecordedSearchParameters;
import tv.velbedex.list.searchparams.SearchParameters;
import tv.velbedex.list.searchparams.UpcomingSearchParameters;
import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.FeaturedEvents;
import tv.velbedex.ve.remoteservice.data.OwnVideos;
import tv.velbedex.velbedex.DI;
import tv.velbedex.utils.Failure;
import tv.velbedex.utils.Result;
import tv.velbedex.utils.Success2;

public class ListManager implements IListManager {

	private static final Logger logger = LoggerFactory.getLogger(ListManager.class);

	/**
	 * Single shared instance whose followedChannelIds field is mutable state visible to every
	 * ListManager, unlike the stateless recorded and upcoming extractors.
	 */
	private final static LiveChannelExtractor liveChannelExtractor = new LiveChannelExtractor();
	private final static RecordedChannelExtractor recordedChannelExtractor = new RecordedChannelExtractor();
	private final static UpcomingChannelExtractor upcomingChannelExtractor = new UpcomingChannelExtractor();
	private final static FollowedLiveChannelExtractor followedLiveChannelExtractor = new FollowedLiveChannelExtractor();
	private final static FollowedUpcomingChannelExtractor followedUpcomingChannelExtractor = new FollowedUpcomingChannelExtractor();

	/**
	 * Page size for the followed-id sweep; a page holding this many ids or more makes the sweep
	 * fetch the next page.
	 */
	private static final int FOLLOWED_CHANNELIDS_PAGESIZE = 100;

	@Override
	public void getFollowedChannelIds(String userId, String linkedNetworkToken) {
		// Gateway pages are 1-based, matching the pageIndex > 0 checks in the list methods.
		int pageNumber = 1;
		HashSet<Long> channelIds = new HashSet<Long>();
		int fetchedItemCount = 0;
		do {
			Result<GatewayException, AmfObject> result = Gateway.listFollowedBroadcast(userId, linkedNetworkToken, FOLLOWED_CHANNELIDS_PAGESIZE,
					pageNumber);
			pageNumber++;
			// Reset per page so a failed call or a page without ids counts as 0 and ends the loop.
			fetchedItemCount = 0;

			if (result.isSuccess()) {		
				// Only the "channels" entry of the reply is read; entries lacking a channelId are
				// skipped and not counted toward the page.
				for(AmfObject resultObject : result.getSuccess().chainValue){
					
					if (resultObject.key.equals("channels")) {
						for(AmfObject channelsObject : resultObject.chainValue){
						
							AmfObject channelIdObj = channelsObject.chainExtract("channelId");
							if (channelIdObj != null) {
								channelIds.add(channelIdObj.longValue());
								fetchedItemCount++;
							}
						}
					}
				}
			}
		} while (fetchedItemCount >= FOLLOWED_CHANNELIDS_PAGESIZE);
		// An empty sweep, including one where every call failed, leaves any earlier set in place
		// rather than clearing it.
		if(!channelIds.isEmpty())
			liveChannelExtractor.followedChannelIds = channelIds;
	}

	@Override
	public void clearFollowedChannelIds() {
		// With the set gone, live channels fall back to the followed flag of each reply object
		// until a later fetch or extraction rebuilds it.
		liveChannelExtractor.followedChannelIds = null;
	}

	/**
	 * Obtained from the DI component when the manager is constructed; used for featured events and
	 * own videos.
	 */
	private final VelbedexRemoteClient rgwClient = DI.getComponent().remoteClient();

	@Override
	public Result<GatewayException, PagedGatewayResult<Channel>> search(SearchParameters<?> parameters, String userId,
			String linkedNetworkToken) {
		// Dispatch goes by the runtime type of parameters. Only searchUpcoming and the two
		// followed lists use userId, and only the followed lists use linkedNetworkToken.
		if (parameters instanceof LiveSearchParameters) {
			return searchLive((LiveSearchParameters)parameters);
		} else if (parameters instanceof RecordedSearchParameters) {
			return searchRecorded((RecordedSearchParameters)parameters);
		} else if (parameters instanceof UpcomingSearchParameters) {
			return searchUpcoming((UpcomingSearchParameters)parameters, userId);

		} else if (parameters instanceof FollowedBroadcastListParameters) {
			return listFollowedBroadcast((FollowedBroadcastListParameters)parameters, userId, linkedNetworkToken);

		} else if (parameters instanceof FollowedUpcomingListParameters) {
			return listFollowedUpcoming((FollowedUpcomingListParameters)parameters, userId, linkedNetworkToken);

		} else if (parameters instanceof MyVideosListParameters) {
			return listMyVideos((MyVideosListParameters)parameters);
		}

		// Any other parameter type falls through to a failed assertion, and null is returned if
		// execution continues past it.
		assertTrue(false);
		return null;
	}




	private Result<GatewayException, PagedGatewayResult<Channel>> searchLive(LiveSearchParameters parameters) {
		checkArgument(parameters.pageIndex > 0, "pageIndex(%d) must be > 0", parameters.pageIndex);
		checkArgument(parameters.pageSize > 0, "pageSize(%d) must be > 0", parameters.pageSize);
		checkArgument(parameters.filter != null, "filter can't be null", parameters.filter);
		checkArgument(parameters.category != null, "category can't be null", parameters.category);

		// The final argument is true only when searchText has content, so null and an empty string
		// both pass false.
		Result<GatewayException, AmfObject> result = Gateway.getLiveList(parameters.pageIndex, 
				parameters.pageSize, parameters.filter, parameters.category.id, parameters.getOrder(),
				parameters.searchText, !Strings.isNullOrEmpty(parameters.searchText));

		return result.isSuccess()? 
				Success2.<GatewayException, PagedGatewayResult<Channel>>of(parseResult(result.getSuccess(), liveChannelExtractor, parameters))
				: Failure.<GatewayException, PagedGatewayResult<Channel>>of(result.getError());
	}

	private Result<GatewayException, PagedGatewayResult<Channel>> searchRecorded(RecordedSearchParameters parameters) {
		checkArgument(parameters.pageIndex > 0, "pageIndex(%d) must be > 0", parameters.pageIndex);
		checkArgument(parameters.pageSize > 0, "pageSize(%d) must be > 0", parameters.pageSize);
		checkArgument(parameters.filter != null, "filter can't be null", parameters.filter);
		checkArgument(parameters.category != null, "category can't be null", parameters.category);

		Result<GatewayException, AmfObject> result = Gateway.getRecordedList(parameters.pageIndex, 
				parameters.pageSize, parameters.filter, parameters.category.id, parameters.getOrder(), 
				parameters.searchText, parameters.channelId);

		return result.isSuccess()?
				Success2.<GatewayException, PagedGatewayResult<Channel>>of(parseResult(result.getSuccess(), recordedChannelExtractor, parameters))
				: Failure.<GatewayException, PagedGatewayResult<Channel>>of(result.getError());
	}

	private Result<GatewayException, PagedGatewayResult<Channel>> searchUpcoming(UpcomingSearchParameters parameters, String userId) {
		checkArgument(parameters.pageIndex > 0, "pageIndex(%d) must be > 0", parameters.pageIndex);
		checkArgument(parameters.pageSize > 0, "pageSize(%d) must be > 0", parameters.pageSize);
		checkArgument(parameters.category != null, "category can't be null", parameters.category);

		// Featured events skip the filter check below and ignore searchText, order and channelId,
		// sending only category id and paging.
		if(parameters.featured) {	//featured events come from the remote client
			Response<FeaturedEvents> response;
			try {
				// execute() runs the request synchronously on the calling thread.
				response = rgwClient.getFeaturedEvents(parameters.category.id, parameters.pageIndex, parameters.pageSize).execute();
				if(!response.isSuccessful()) {
					// A non-2xx reply becomes a Failure whose message is the raw error body text.
					return Failure.<GatewayException, PagedGatewayResult<Channel>>of(new GatewayException(response.errorBody().string(), GatewayErrorCode.UNSUCCESSFUL));

				} else {
					if(response.body().upcoming != null) {

						FeaturedEvents featuredEvents = response.body();
						List<Channel> featuredUpcomings = new ArrayList<Channel>();
						for(FeaturedEvents.FeaturedEvent featured : featuredEvents.upcoming) {
							featuredUpcomings.add(ChannelUtils.toChannel(featured));
						}
						// The total comes from the reply's total field, not from the size of the
						// mapped list.
						return Success2.<GatewayException, PagedGatewayResult<Channel>>of(
								new PagedGatewayResult<Channel>(featuredEvents.total, featuredUpcomings));
					} else {
						return Failure.<GatewayException, PagedGatewayResult<Channel>>of(
								new GatewayException("response contains no upcoming field", GatewayErrorCode.UNSUCCESSFUL));
					}
				} 
			} catch (IOException e) {
				// Covers IOException from execute() and from reading the error body; the failure
				// has an empty message and keeps the cause.
				return Failure.<GatewayException, PagedGatewayResult<Channel>>of(
						new GatewayException("", GatewayErrorCode.UNSUCCESSFUL, e));
			}	

		} else {

			checkArgument(parameters.filter != null, "filter can't be null", parameters.filter);


			// Unlike live and recorded searches, the gateway call also receives userId.
			Result<GatewayException, AmfObject> result = Gateway.getUpcomingList(userId, parameters.pageIndex, 
					parameters.pageSize, parameters.filter, parameters.category.id, parameters.getOrder(), 
					parameters.searchText, parameters.channelId);

			return result.isSuccess()?
					Success2.<GatewayException, PagedGatewayResult<Channel>>of(parseResult(result.getSuccess(), upcomingChannelExtractor, parameters))
					: Failure.<GatewayException, PagedGatewayResult<Channel>>of(result.getError());
		}

	}

	private Result<GatewayException, PagedGatewayResult<Channel>> listFollowedBroadcast(FollowedBroadcastListParameters parameters, String userId, String linkedNetworkToken){
		checkArgument(parameters.pageIndex > 0, "pageIndex(%d) must be > 0", parameters.pageIndex);
		checkArgument(parameters.pageSize > 0, "pageSize(%d) must be > 0", parameters.pageSize);

		// The gateway takes page size before page index here, the reverse of the search calls.
		Result<GatewayException, AmfObject> result = Gateway.listFollowedBroadcast(userId, linkedNetworkToken, parameters.pageSize, parameters.pageIndex); 
		return result.isSuccess()?
				Success2.<GatewayException, PagedGatewayResult<Channel>>of(parseResult(result.getSuccess(), followedLiveChannelExtractor, parameters))
				: Failure.<GatewayException, PagedGatewayResult<Channel>>of(result.getError());
	}

	/**
	 * Every channel produced here is forced to followed by followedUpcomingChannelExtractor.
	 */
	private Result<GatewayException, PagedGatewayResult<Channel>> listFollowedUpcoming(FollowedUpcomingListParameters parameters, String userId, String linkedNetworkToken){		
		checkArgument(parameters.pageIndex > 0, "pageIndex(%d) must be > 0", parameters.pageIndex);
		checkArgument(parameters.pageSize > 0, "pageSize(%d) must be > 0", parameters.pageSize);

		Result<GatewayException, AmfObject> result = Gateway.listFollowedUpcoming(userId, linkedNetworkToken, parameters.pageSize, parameters.pageIndex);
		return result.isSuccess()?
				Success2.<GatewayException, PagedGatewayResult<Channel>>of(parseResult(result.getSuccess(), followedUpcomingChannelExtractor, parameters))
				: Failure.<GatewayException, PagedGatewayResult<Channel>>of(result.getError());
	}

	private Result<GatewayException, PagedGatewayResult<Channel>> listMyVideos(MyVideosListParameters parameters) {
		checkArgument(parameters.pageIndex > 0, "pageIndex(%d) must be > 0", parameters.pageIndex);
		checkArgument(parameters.pageSize > 0, "pageSize(%d) must be > 0", parameters.pageSize);
		Response<OwnVideos> response;
		try {
			// A set channel selects the channel-scoped overload, passing the id narrowed with
			// intValue; otherwise all of the user's videos are requested.
			if(parameters.channel != null) {
				response = rgwClient.getVideosOfUser(parameters.channel.intValue(), parameters.pageIndex, parameters.pageSize).execute();
			} else {
				response = rgwClient.getVideosOfUser(parameters.pageIndex, parameters.pageSize).execute();
			}

			if(!response.isSuccessful()) {
				return Failure.<GatewayException, PagedGatewayResult<Channel>>of(new GatewayException(response.errorBody().string(), GatewayErrorCode.UNSUCCESSFUL));

			} else {
				if(response.body().videos != null) {

					OwnVideos ownVideos = response.body();
					List<Channel> myVideosChannels = new ArrayList<Channel>();
					for(OwnVideos.OwnVideo video : ownVideos.videos) {
						// channelId and numberOfViews are parsed strictly, so a non-numeric value
						// throws NumberFormatException, which the IOException catch does not
						// handle; streamId is parsed leniently and becomes absent when unparsable.
						// Each video is marked not followed.
						myVideosChannels.add(new OwnRecordedChannel(Long.parseLong(video.channelId), video.channelTitle, video.videoId, video.title,
								parseLongOpt(video.streamId), video.password, video.thumbnailUrl, false, Integer.parseInt(video.numberOfViews),
								video.description, ChannelUtils.rgwDateToLong(video.recordedAt), video.fileName, video.isPrivate, video.tinyUrl, video.tags));
					}
					// Total is numberOfAllVideo from the reply, which can exceed the number of
					// videos on this page.
					return Success2.<GatewayException, PagedGatewayResult<Channel>>of(
							new PagedGatewayResult<Channel>(ownVideos.numberOfAllVideo, myVideosChannels));
				} else {
					return Failure.<GatewayException, PagedGatewayResult<Channel>>of(
							new GatewayException("response contains no user videos field", GatewayErrorCode.UNSUCCESSFUL));
				}
			} 
		} catch (IOException e) {
			return Failure.<GatewayException, PagedGatewayResult<Channel>>of(
					new GatewayException("", GatewayErrorCode.UNSUCCESSFUL, e));
		}	
	}

	/**
	 * Builds a page from a gateway reply: "total" sets the count and the entry whose key matches
	 * the extractor supplies the channels, one per child; any other key is ignored.
	 */
	private PagedGatewayResult<Channel> parseResult(AmfObject result, ChannelExtractor channelExtractor, SearchParameters<?> parameters) {
		List<Channel> channels = new ArrayList<Channel>();

		// Stays -1 when the reply is null or has no "total" entry, so callers can tell a missing
		// count from zero.
		int total = -1;
		String staticChannelsKey = channelExtractor.getKey();

		if(result != null) {

			for(AmfObject resultObject : result.chainValue){
				if (resultObject.key.equals("total")) {
					// The count arrives as a double and is truncated, so 42.0 becomes 42; if
					// several "total" entries appear, the last one wins.
					total = (int)(resultObject.doubleValue);
				} else if (resultObject.key.equals(staticChannelsKey)) {
					for (AmfObject channelObject : resultObject.chainValue) {				
						channels.add(channelExtractor.extractChannel(channelObject, parameters));
					}
				}
			}
		}
		return new PagedGatewayResult<Channel>(total, channels);
	}

	/**
	 * A generic way to extract channels from search and list API
	 *
	 */
	static interface ChannelExtractor {
		/**
		 * Will create a {@link Channel} from the {@code object}'s contents.
		 */
		Channel extractChannel(AmfObject object, SearchParameters<?> parameters);

		/**
		 * Returns the key that this extractor can extract
		 */
		String getKey();
	}

	static class LiveChannelExtractor implements ChannelExtractor {
		/**
		 * Null until a followed id is seen or a sweep stores one; while non-null, membership in it
		 * decides each live channel's followed flag.
		 */
		HashSet<Long> followedChannelIds = null;

		private LiveChannelExtractor() {}

		@Override
		public LiveChannel extractChannel(AmfObject channelObject, SearchParameters<?> parameters){
			long id = parseLong(channelObject.chainExtract("channelId"));
			AmfObject tagLine = channelObject.chainExtract("tagline");
			String taglineStr = null;
			if (tagLine != null) {
				taglineStr = tagLine.stringValue();
			}
			// Only this key is read without a null check, so a live entry lacking channelTitle
			// throws.
			String channelTitle = channelObject.chainExtract("channelTitle").stringValue();
			AmfObject followed = channelObject.chainExtract("followed");
			boolean isFollowed = (followed != null ? followed.boolValue : false);
			// A followed flag in any reply adds the id to the shared set, so later pages report
			// that channel as followed even if their own flag is false, until the set is cleared.
			if(isFollowed) {
				if(followedChannelIds == null)
					followedChannelIds = new HashSet<Long>();
				followedChannelIds.add(id);
			}

			String startDate = stringValue(channelObject.chainExtract("startDate"));
			AmfObject statusObj = channelObject.chainExtract("status");
			// A channel counts as live unless status is present and exactly "offline"; a missing
			// status means live.
			boolean isLive = true;

			if(statusObj != null && statusObj.stringValue().compareTo("offline") == 0)
				isLive = false;

			return new LiveChannel(id, channelTitle, taglineStr,
					stringValue(channelObject.chainExtract("thumbnailUrl")), followedChannelIds != null ? followedChannelIds.contains(id) : isFollowed,
							parseInt(channelObject.chainExtract("viewerNumber")),
							stringValue(channelObject.chainExtract("textOnlyDescription")),
							ChannelUtils.rgwDateToLong(startDate),
							isLive
					);
		}

		@Override
		public String getKey() {
			return "channels";
		}
	}

	static class RecordedChannelExtractor implements ChannelExtractor {
		private RecordedChannelExtractor() {}

		/**
		 * Keys missing from the object give an empty string, {@code null} or zero for the extracted field.
		 */
		@Override
		public Channel extractChannel(AmfObject recordedObject, SearchParameters<?> parameters) {
			AmfObject channelIdObj = recordedObject.chainExtract("channelId");
			AmfObject channelTitleObj = recordedObject.chainExtract("channelTitle");
			AmfObject videoIdObj = recordedObject.chainExtract("videoId");
			AmfObject videoTitleObj = recordedObject.chainExtract("videoTitle");

			return new RecordedChannel(
					(channelIdObj == null) ? 0L : Long.parseLong(channelIdObj.stringValue()),
							(channelTitleObj == null) ? "" : channelTitleObj.stringValue(),
									(videoIdObj == null) ? 0L : Long.parseLong(videoIdObj.stringValue()),
											(videoTitleObj == null) ? "" : videoTitleObj.stringValue(),
													stringValue(recordedObject.chainExtract("thumbnailUrl")),
													false,
													parseInt(stringValue(recordedObject.chainExtract("totalViewerNumber"))),
													stringValue(recordedObject.chainExtract("description")),
													longValue(recordedObject.chainExtract("videoDate")) * 1000L // seconds to milliseconds
					);
		}

		@Override
		public String getKey() {
			return "recordeds";
		}
	}

	static class UpcomingChannelExtractor implements ChannelExtractor {
		private UpcomingChannelExtractor() {}

		@Override
		public UpcomingChannel extractChannel(AmfObject upcomingObject, SearchParameters<?> parameters) {
			AmfObject followed = upcomingObject.chainExtract("followed");
			boolean isFollowed = (followed != null ? followed.boolValue : false);
			// eventStartPst is read without a null check, so an upcoming entry lacking it throws.
			String isoPst = upcomingObject.chainExtract("eventStartPst").stringValue();

			return new UpcomingChannel(
					parseLong(upcomingObject.chainExtract("channelId")),
					stringValue(upcomingObject.chainExtract("channelTitle")),
					stringValue(upcomingObject.chainExtract(CHANNEL_PICTURE)),
					stringValue(upcomingObject.chainExtract(CHANNEL_PICTURE_FEATURED)),
					stringValue(upcomingObject.chainExtract("eventDescription")),
					parseLong(upcomingObject.chainExtract("eventId")),
					ChannelUtils.rgwDateToLong(isoPst),
					stringValue(upcomingObject.chainExtract("eventTitle")),
					isFollowed
					);
		}

		@Override
		public String getKey() {
			return "upcoming";
		}
	}

	/**
	 * Keeps the live parsing, including updates to its own followed-id set, but always returns the
	 * channel marked followed.
	 */
	static class FollowedLiveChannelExtractor extends LiveChannelExtractor {
		private FollowedLiveChannelExtractor() {
			super();
		}

		@Override
		public LiveChannel extractChannel(AmfObject channelObject, SearchParameters<?> parameters){
			LiveChannel channel = super.extractChannel(channelObject, parameters);
			// Overrides whatever the base extractor decided from the reply flag or the followed-id
			// set.
			channel.isFollowed = true;
			return channel;
		}
	}

	/**
	 * Keeps the upcoming parsing but always returns the channel marked followed.
	 */
	static class FollowedUpcomingChannelExtractor extends UpcomingChannelExtractor {
		private FollowedUpcomingChannelExtractor() {
			super();
		}

		@Override
		public UpcomingChannel extractChannel(AmfObject channelObject, SearchParameters<?> parameters){
			UpcomingChannel channel = super.extractChannel(channelObject, parameters);
			channel.isFollowed = true;
			return channel;
		}
	}

	private final static String CHANNEL_PICTURE = "channelPicture";										//result key
	private final static String CHANNEL_PICTURE_FEATURED = "channelPictureFeatured";	//result key
	private final static String THUMBNAIL_URL = "thumbnailUrl";		//result key

	/**
	 * Returns 0 for null as well as malformed text, because Integer.parseInt throws
	 * NumberFormatException for both; "12a" gives 0.
	 */
	private static int parseInt(String str) {
		try {
			return Integer.parseInt(str);
		}
		catch(NumberFormatException e) {
			return 0;
		}
	}

	private static int parseInt(AmfObject obj) {
		return (obj != null) ? parseInt(obj.stringValue()) : 0;
	}

	/**
	 * Absent for null or unparsable text, so a missing stream id can be told apart from a real 0.
	 */
	private static Optional<Long> parseLongOpt(final String str) {
		try {
			return Optional.of(Long.parseLong(str));
		} catch (NumberFormatException e) {
			return Optional.absent();
		}
	}

	/**
	 * Same lenient rule as parseInt: null or malformed text yields 0.
	 */
	private static long parseLong(String str) {
		try {
			return Long.parseLong(str);
		}
		catch(NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * A missing key and an unparsable value both give 0, so an id of 0 means either.
	 */
	private static long parseLong(AmfObject obj) {
		return (obj != null) ? parseLong(obj.stringValue()) : 0;
	}

	private static String stringValue(AmfObject obj) {
		return (obj != null) ? obj.stringValue() : null;
	}

	/**
	 * Reads the object's numeric value directly, with no string parsing; a missing key gives 0.
	 */
	private static long longValue(AmfObject obj) {
		return (obj != null) ? obj.longValue() : 0;
	}
}
