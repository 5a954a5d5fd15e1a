/*
 * Fetches channel listings (live, recorded, upcoming, followed, the user's own videos) and single
 * show, video and event profiles, and turns the replies into Channel objects. The public search
 * entry dispatches on the parameter subtype to a method that checks paging arguments, calls
 * Gateway or a call class, and wraps either the data or a GatewayException in an Either. AMF list
 * replies go through parseResult, which reads the "total" member and hands each entry under the
 * extractor's key to a ChannelExtractor. The extractors are static instances shared by every
 * caller, and the live one holds a set of followed channel ids that getFollowedChannelIds fills,
 * clearFollowedChannelIds drops and extraction itself grows. Small lenient helpers turn absent or
 * malformed AMF values into 0, false, null or absent.
 */
package tv.velbedex.library.player.impl;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.Assert;
import tv.velbedex.gateway.GetUpcomingFeaturedCall;
import tv.velbedex.gateway.GetUserVideosCall;
import tv.velbedex.gateway.OwnRecordedVideo;
import tv.velbedex.gateway.UpcomingFeaturedScreenSize;
import tv.velbedex.library.player.IListManager;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.data.ChannelList;
import tv.velbedex.library.player.data.FilterType;
import tv.velbedex.library.player.data.LiveChannel;
import tv.velbedex.library.player.data.OwnRecordedChannel;
import tv.velbedex.library.player.data.PagedGatewayResult;
import tv.velbedex.library.player.data.RecordedChannel;
import tv.velbedex.library.player.data.UpcomingChannel;
import tv.velbedex.library.player.data.VideoCodecInfo;
import tv.velbedex.library.player.data.searchparams.FollowedBroadcastListParameters;
import tv.velbedex.library.player.data.searchparams.FollowedUpcomingListParameters;
import tv.velbedex.library.player.data.searchparams.LiveSearchParameters;
import tv.velbedex.library.player.data.searchparams.MyVideosListParameters;
import tv.velbedex.library.player.data.searchparams.RecordedSearchParameters;
import tv.velbedex.library.player.data.searchparams.SearchParameters;
import tv.velbedex.library.player.data.searchparams.UpcomingSearchParameters;
import tv.velbedex.library.player.impl.gateway.Gateway;
import tv.velbedex.library.player.impl.gateway.GatewayErrorCode;
import tv.velbedex.library.player.impl.gateway.GatewayException;
import tv.velbedex.library.player.impl.rtmp.AmfObject;
import tv.velbedex.utils.Either;
import tv.velbedex.utils.Error;
import tv.velbedex.utils.Result;
import tv.velbedex.utils.Success;

public class PLListManager implements IListManager {
	/**
	 * Page size used when getFollowedChannelIds pages through followed broadcasts; a page that
	 * yields fewer ids than this ends the paging loop.
	 */
	static final int FOLLOWED_CHANNELIDS_PAGESIZE = 100;
	private static final Logger logger = LoggerFactory.getLogger(PLListManager.class);
	/**
	 * These extractors are static, so all instances and static methods share them, including the
	 * followed-id set held by the live extractor.
	 */
	private static final LiveChannelExtractor liveChannelExtractor = new LiveChannelExtractor();
	private static final RecordedChannelExtractor recordedChannelExtractor = new RecordedChannelExtractor();
	private static final UpcomingChannelExtractor upcomingChannelExtractor = new UpcomingChannelExtractor();
	private static final FollowedLiveChannelExtractor followedLiveChannelExtractor = new FollowedLiveChannelExtractor();
	private static final FollowedUpcomingChannelExtractor followedUpcomingChannelExtractor = new FollowedUpcomingChannelExtractor();
	
	/**
	 * Member names looked up in AMF channel entries by more than one extractor.
	 */
	private static final String CHANNEL_PICTURE = "channelPicture";
	private static final String CHANNEL_PICTURE_FEATURED = "channelPictureFeatured";
	private static final String THUMBNAIL_URL = "thumbnailUrl";
	private static final String BROADCASTER_NAME = "broadcasterName";

	/**
	 * This stores the followed channel id-s in the LiveChannelExtractor, so in a search all results can be checked
	 * quickly whether they are followed or not.
	 */
	public static void getFollowedChannelIds(String from, String user) {
		// Ids from every page are gathered here; the HashSet drops an id that appears on two
		// pages.
		HashSet<Long> followedChannelIds = new HashSet<Long>();
		int pageIndex = 1;
		boolean feedIsSmallerThanPageSize = false;
		// Loops until a page yields fewer ids than the page size. With 250 followed channels,
		// pages give 100, 100, 50 and the loop stops after page 3; with exactly 200, page 3 gives
		// 0 and stops. A failed call leaves channelCount at 0, which also ends the loop.
		while (!feedIsSmallerThanPageSize) {
			int channelCount = 0;
			// Post-increment means the first request asks for page 1 and each pass asks for the
			// next page.
			Result<GatewayException, AmfObject> followedFeed = Gateway.listFollowedBroadcast(from, user, FOLLOWED_CHANNELIDS_PAGESIZE, pageIndex++);
			if (followedFeed.isSuccess()) {
				for (AmfObject item : followedFeed.getSuccess().chainValue) {
					// Only the "channels" member of each reply is read; entries without a
					// channelId are neither stored nor counted.
					if (item.key.equals("channels")) {
						for (AmfObject channel : item.chainValue) {
							AmfObject channelId = channel.chainExtract("channelId");
							if (channelId != null) {
								followedChannelIds.add(channelId.longValue());
								channelCount++;
							}
						}
					}
				}
			}
			
			feedIsSmallerThanPageSize = channelCount < FOLLOWED_CHANNELIDS_PAGESIZE;
		}
		
		// An empty result leaves whatever set (or null) the extractor already had, so a failed
		// first page does not wipe earlier data.
		if (!followedChannelIds.isEmpty()) {
			// Replaces the whole set; later live extractions use contains() on it to decide the
			// followed flag.
			liveChannelExtractor.followedChannelIds = followedChannelIds;
		}
	}
	
	public static void clearFollowedChannelIds() {
		// With null, the live extractor falls back to each entry's own "followed" value until a
		// followed entry creates a new set.
		liveChannelExtractor.followedChannelIds = null;
	}
	
	@Override
	public Either<GatewayException, PagedGatewayResult<Channel>> search(SearchParameters<?> sp) {
		// No token or sender is passed, so upcoming and followed lookups run without them.
		return search(sp, null, null);
	}
	
	/**
	 * Dispatches on the runtime parameter type; token and from reach only the upcoming, followed
	 * and my-videos paths, and the live and recorded searches ignore them.
	 */
	public Either<GatewayException, PagedGatewayResult<Channel>> search(SearchParameters<?> sp, String token, String from) {
		if (sp instanceof LiveSearchParameters) {
			return searchLive((LiveSearchParameters) sp);
		}
		else
		if (sp instanceof RecordedSearchParameters) {
			return searchRecorded((RecordedSearchParameters) sp);
		}
		else
		if (sp instanceof UpcomingSearchParameters) {
			return searchUpcoming((UpcomingSearchParameters) sp, token);
		}
		else
		if (sp instanceof FollowedBroadcastListParameters) {
			return listFollowedBroadcast((FollowedBroadcastListParameters) sp, token, from);
		}
		else 
		if (sp instanceof FollowedUpcomingListParameters) {
			return listFollowedUpcoming((FollowedUpcomingListParameters) sp, token, from);
		}
		else 
		if (sp instanceof MyVideosListParameters) {
			return listMyVideos((MyVideosListParameters) sp, token, from);
		}
		else {
			// Any other SearchParameters subtype reaches this assertion, and the method then
			// returns null.
			Assert.assertTrue(false);
			return null;
		}
	}
	
	@Override
	public Either<GatewayException, PagedGatewayResult<Channel>> searchLive(LiveSearchParameters sp) {
		// Each check throws IllegalArgumentException before any gateway call; page indexes start
		// at 1.
		Preconditions.checkArgument(sp.pageIndex > 0, "pageIndex(%d) must be > 0", sp.pageIndex);
		Preconditions.checkArgument(sp.pageSize > 0, "pageSize(%d) must be > 0", sp.pageSize);
		Preconditions.checkArgument(sp.filter != null, "filter can't be null", sp.filter);
		Preconditions.checkArgument(sp.category != null, "category can't be null", sp.category);

		// The last argument tells the gateway whether a search text is present: null or "" gives
		// false.
		Result<GatewayException, AmfObject> result = Gateway.getLiveList(
				sp.pageIndex, sp.pageSize, sp.filter, sp.category.id, sp.getOrder(), sp.searchText, !Strings.isNullOrEmpty(sp.searchText));
		
		if (result.isSuccess()) {
			// sp is passed on because the extractor reads its filter to decide whether to read
			// isFeatured.
			PagedGatewayResult<Channel> listData = parseResult(result.getSuccess(), liveChannelExtractor, sp);
			return Success.create(listData);
		} else {
			return Error.create(result.getError());
		}
	}

	@Override
	public Either<GatewayException, PagedGatewayResult<Channel>> searchRecorded(RecordedSearchParameters sp) {
		Preconditions.checkArgument(sp.pageIndex > 0, "pageIndex(%d) must be > 0", sp.pageIndex);
		Preconditions.checkArgument(sp.pageSize > 0, "pageSize(%d) must be > 0", sp.pageSize);
		Preconditions.checkArgument(sp.filter != null, "filter can't be null", sp.filter);
		Preconditions.checkArgument(sp.category != null, "category can't be null", sp.category);

		Result<GatewayException, AmfObject> result = Gateway.getRecordedList(
				sp.pageIndex, sp.pageSize, sp.filter, sp.category.id, sp.getOrder(), sp.searchText, sp.channelId);
		
		if (result.isSuccess()) {
			PagedGatewayResult<Channel> listData = parseResult(result.getSuccess(), recordedChannelExtractor, sp);
			return Success.create(listData);
		} else {
			return Error.create(result.getError());
		}
	}

	@Override
	public Either<GatewayException, PagedGatewayResult<Channel>> searchUpcoming(UpcomingSearchParameters sp) {
		return searchUpcoming(sp, null);
	}
	
	/**
	 * Static so the followed-list and dashboard paths can call it without an instance; token may
	 * be null.
	 */
	public static Either<GatewayException, PagedGatewayResult<Channel>> searchUpcoming(UpcomingSearchParameters sp, String token) {
		Preconditions.checkArgument(sp.pageIndex > 0, "pageIndex(%d) must be > 0", sp.pageIndex);
		Preconditions.checkArgument(sp.pageSize > 0, "pageSize(%d) must be > 0", sp.pageSize);
		Preconditions.checkArgument(sp.category != null, "category can't be null", sp.category);
		
		Either<GatewayException, PagedGatewayResult<Channel>> result;
		// Featured upcoming events come from GetUpcomingFeaturedCall and are converted by
		// UpcomingChannel.from, not by the AMF extractors.
		if (sp.featured) {
			GetUpcomingFeaturedCall getUpcomingFeaturedCall = new GetUpcomingFeaturedCall();
			try {
				// A null token becomes absent, the screen size is always absent, and the category
				// id is always sent.
				GetUpcomingFeaturedCall.UpcomingFeaturedResult getUpcomingFeaturedCallResult = getUpcomingFeaturedCall.fetchFeatured(sp.pageIndex, sp.pageSize, quince.Optional.fromNullable(token),
						quince.Optional.<UpcomingFeaturedScreenSize>absent(), quince.Optional.of(sp.category.id));
				int cnt = getUpcomingFeaturedCallResult.upcoming.size();
				List<Channel> channels = new ArrayList<Channel>(cnt);
				for (int i = 0; i < cnt; ++i) {
					channels.add(UpcomingChannel.from(getUpcomingFeaturedCallResult.upcoming.get(i)));
				}
				// The reported total is narrowed to int for the paged result.
				result = Success.create(new PagedGatewayResult<Channel>((int)getUpcomingFeaturedCallResult.total, channels));
			} catch (GetUpcomingFeaturedCall.GetUpcomingFeaturedCallException e) {
				// The call's exception is wrapped as an UNSUCCESSFUL GatewayException with an
				// empty message, so callers see the same error type on both paths.
				result = Error.create(new GatewayException("", GatewayErrorCode.UNSUCCESSFUL, e));
			}
		} else {
			// The filter is checked only here, so a featured search may carry a null filter.
			Preconditions.checkArgument(sp.filter != null, "filter can't be null", sp.filter);

			Result<GatewayException, AmfObject> gwResult = Gateway.getUpcomingList(
					token, sp.pageIndex, sp.pageSize, sp.filter, sp.category.id, sp.getOrder(), sp.searchText, sp.channelId);
			
			if (gwResult.isSuccess()) {
				PagedGatewayResult<Channel> listData = parseResult(gwResult.getSuccess(), upcomingChannelExtractor, sp);
				result = Success.create(listData);
			} else {
				result = Error.create(gwResult.getError());
			}
		}
		return result;
	}
	
	/**
	 * The featured upcoming events for the dashboard banners, as one page of channels.
	 */
	public static Either<GatewayException, ChannelList> getUpcomingFeatured(String sessionId, int page, int limit, String category, Locale locale, Gateway.ScreenSize screenSize) {
		Result<GatewayException, AmfObject> result = Gateway.getUpcomingFeatured(sessionId, page, limit, category, locale, screenSize);
		if (result.isSuccess()) {
			// A null sp is passed; of the extractors, only the upcoming one checks sp for null
			// before reading its filter.
			PagedGatewayResult<Channel> listData = parseResult(result.getSuccess(), upcomingChannelExtractor, null);
			// The paged result is repacked as a ChannelList with the same total and items.
			return Success.create(new ChannelList(listData.getTotalItems(), listData.getItems()));
		} else {
			return Error.create(result.getError());
		}
	}

	public static Either<GatewayException, PagedGatewayResult<Channel>> listFollowedBroadcast(FollowedBroadcastListParameters sp, String token, String from) {
		Preconditions.checkArgument(sp.pageIndex > 0, "pageIndex(%d) must be > 0", sp.pageIndex);
		Preconditions.checkArgument(sp.pageSize > 0, "pageSize(%d) must be > 0", sp.pageSize);

		Result<GatewayException, AmfObject> result = Gateway.listFollowedBroadcast(
				token, from, sp.pageSize, sp.pageIndex);
		if (result.isSuccess()) {
			// The followed extractor marks every entry followed; it is a separate instance, so its
			// followed-id set is not the one filled by getFollowedChannelIds.
			PagedGatewayResult<Channel> listData = parseResult(result.getSuccess(), followedLiveChannelExtractor, sp);
			return Success.create(listData);
		} else {
			return Error.create(result.getError());
		}
	}
	
	public static Either<GatewayException, PagedGatewayResult<Channel>> listFollowedUpcoming(FollowedUpcomingListParameters sp, String token, String from) {
		Preconditions.checkArgument(sp.pageIndex > 0, "pageIndex(%d) must be > 0", sp.pageIndex);
		Preconditions.checkArgument(sp.pageSize > 0, "pageSize(%d) must be > 0", sp.pageSize);

		Result<GatewayException, AmfObject> result = Gateway.listFollowedUpcoming(
				token, from, sp.pageSize, sp.pageIndex);
		if (result.isSuccess()) {
			// As with broadcasts, every extracted upcoming entry is forced to followed.
			PagedGatewayResult<Channel> listData = parseResult(result.getSuccess(), followedUpcomingChannelExtractor, sp);
			return Success.create(listData);
		} else {
			return Error.create(result.getError());
		}
	}

	/**
	 * username is both sent to the call and stored as the owner of every returned channel.
	 */
	public static Either<GatewayException, PagedGatewayResult<Channel>> listMyVideos(MyVideosListParameters sp, String token, String username) {
		Preconditions.checkArgument(sp.pageIndex > 0, "pageIndex(%d) must be > 0", sp.pageIndex);
		Preconditions.checkArgument(sp.pageSize > 0, "pageSize(%d) must be > 0", sp.pageSize);
		
		Either<GatewayException, PagedGatewayResult<Channel>> result;

		GetUserVideosCall guv = new GetUserVideosCall();
		try {
			// The boolean flag is always sent as true; a null sp.channel becomes absent so no
			// channel filter is applied.
			GetUserVideosCall.UserVideosResult response = guv.fetchUserVideos(sp.pageIndex, sp.pageSize, username, token, quince.Optional.of(true), quince.Optional.fromNullable(sp.channel));
			ArrayList<Channel> list = new ArrayList<Channel>();
			for (OwnRecordedVideo v: response.videos) {
				// Channel id, video id and viewer count are parsed strictly, so a non-numeric
				// value throws NumberFormatException out of this method, as only
				// GetUserVideosCallException is caught; the stream id goes through parseLongOpt,
				// so a bad one becomes absent.
				OwnRecordedChannel orc = new OwnRecordedChannel(
						Long.parseLong(v.channelId), 
						v.channelTitle, 
						Long.parseLong(v.videoId), 
						v.videoTitle, 
						parseLongOpt(v.streamId), 
						username, 
						v.password, 
						v.thumbnailUrl, 
						v.isFeatured, 
						false, 
						false, 
						Integer.parseInt(v.totalViewerNumber), 
						v.videoDescription, 
						ChannelUtils.rgwDateToLong(v.videoDate), 
						v.videoFileName, 
						v.isPrivate, 
						v.tinyUrl, 
						v.videoTags);
				list.add(orc);
			}
			// The total video count is narrowed to int.
			result = Success.create(new PagedGatewayResult<Channel>((int)response.numberOfAllVideo, list));
		} catch (GetUserVideosCall.GetUserVideosCallException e) {
			result = Error.create(new GatewayException("", GatewayErrorCode.UNSUCCESSFUL, e));
		}

		return result;
	}

	private static PagedGatewayResult<Channel> parseResult(AmfObject list, ChannelExtractor ce, SearchParameters<?> sp) {
		// Stays -1 when the reply has no "total" member, so callers can tell a missing total from
		// zero.
		int totalItemCount = -1;
		List<Channel> items = new ArrayList<Channel>();

		logger.debug("parseResult");
		
		String key = ce.getKey();
		// A null reply gives a total of -1 and an empty item list.
		if (list != null) {
			for (AmfObject value : list.chainValue) {
				// The total arrives as a double and is truncated, so 42.0 becomes 42.
				if (value.key.equals("total")) {
					totalItemCount = (int)value.doubleValue;
					logger.debug("Total list items: {}", totalItemCount);
				} else
				if (value.key.equals(key)) {
					for (AmfObject oneChannel : value.chainValue) {
						
						// Entries are extracted in reply order, so item order matches the
						// gateway's order.
						Channel c = ce.extractChannel(oneChannel, sp);
						items.add(c);
					}
				}
			}
		}
		
		return new PagedGatewayResult<Channel>(totalItemCount, items);
	}
	
	/**
	 * Lenient parse: null, non-numeric or out-of-range text gives 0, since Integer.parseInt throws
	 * NumberFormatException for all three. "12" gives 12, "12a" gives 0, "3000000000" gives 0.
	 */
	static final int parseInt(String s) {
		int i = 0;
		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException e) {
		}
		return i;
	}
	
	static final int parseInt(AmfObject ao) {
		return ao != null ? parseInt(ao.stringValue()) : 0;
	}

	/**
	 * Unlike parseLong, failure gives absent rather than 0, so a missing value can be told from a
	 * real 0; null also gives absent.
	 */
	static final Optional<Long> parseLongOpt(String s) {
		try {
			return Optional.of(Long.parseLong(s));
		} catch (NumberFormatException e) {
		}
		return Optional.<Long> absent();
	}
	
	/**
	 * Same rule as parseInt: null, non-numeric or overflowing text such as "9223372036854775808"
	 * gives 0.
	 */
	static final long parseLong(String s) {
		long l = 0L;
		try {
			l = Long.parseLong(s);
		} catch (NumberFormatException e) {
		}
		return l;
	}
	
	static final long parseLong(AmfObject ao) {
		return ao != null ? parseLong(ao.stringValue()) : 0L;
	}
	
	/**
	 * Null-tolerant accessors: an absent member gives null, 0 or false instead of a
	 * NullPointerException.
	 */
	static final String stringValue(AmfObject ao) {
		return ao != null ? ao.stringValue() : null;
	}

	static final long longValue(AmfObject ao) {
		return ao != null ? ao.longValue() : 0L;
	}

	static final boolean boolValue(AmfObject ao) {
		return ao != null ? ao.boolValue : false;
	}

	/**
	 * getKey names the reply member that holds the list of entries; extractChannel converts one
	 * entry and may read the search filter.
	 */
	private static interface ChannelExtractor {
		public String getKey();
		public Channel extractChannel(AmfObject amfChannel, SearchParameters<?> sp);
	}
	
	static class LiveChannelExtractor implements ChannelExtractor {
		/**
		 * Null means no known set, so each entry's own "followed" value is used; it is written by
		 * the static methods above and by extractChannel, with no synchronization.
		 */
		HashSet<Long> followedChannelIds = null;
		
		@Override
		public String getKey() {
			return "channels";
		}
		
		/**
		 * sp must not be null, because its filter is read below.
		 */
		public LiveChannel extractChannel(AmfObject amfChannel, SearchParameters<?> sp) {
			// This goes through the long parser, so an id that is non-numeric or missing
			// becomes 0.
			long channelId = parseLong(amfChannel.chainExtract("channelId"));
			String tagline = null;
			
			AmfObject taglineObj = amfChannel.chainExtract("tagline");
			if (taglineObj != null) {
				tagline = taglineObj.stringValue();
			}
			// The channel title must be present: the lookup result is used without a null check.
			String channelTitle = amfChannel.chainExtract("channelTitle").stringValue();
			boolean isFeatured = false;
			// Under the Featured filter the flag is not read and stays false.
			if (sp.filter != FilterType.Featured) {
				AmfObject isFeaturedObj = amfChannel.chainExtract("isFeatured");
				if (isFeaturedObj != null) {
					isFeatured = isFeaturedObj.boolValue;
				}
			}
			boolean isFollowed = false;
			AmfObject isFollowedObj = amfChannel.chainExtract("followed");
			if (isFollowedObj != null) {
				isFollowed = isFollowedObj.boolValue;
				// A followed entry adds its id to the set, creating it if needed, and from then on
				// the set decides the flag. With a set of {5}, an entry for 7 marked
				// followed:false gives false, while an entry for 5 marked followed:false still
				// gives true.
				if (isFollowed) {
					if (followedChannelIds == null) {
						followedChannelIds = new HashSet<Long>();
					}
					followedChannelIds.add(channelId);
				}
			}
			// Online unless a status is present and equals exactly "offline".
			boolean isOnline = true;
			AmfObject statusObj = amfChannel.chainExtract("status");
			if (statusObj != null) {
				isOnline = statusObj.stringValue().compareTo("offline") != 0;
			}
			
			boolean is3d;
			AmfObject dimensionFormatObj = amfChannel.chainExtract("dimensionFormat");
			// A dimensionFormat of "stereo3d" decides 3D; otherwise the boolean is3d member is
			// used, and false when that is absent.
			is3d = dimensionFormatObj != null && dimensionFormatObj.stringValue().equals("stereo3d"); 
			if (!is3d) {
				AmfObject is3dObj = amfChannel.chainExtract("is3d");
				is3d = is3dObj != null && is3dObj.boolValue;
			}

			// Chat and social stream are on when their members are absent; when present, only the
			// exact text "enabled" counts as on.
			boolean chatOn = true;
			AmfObject chatOnObject = amfChannel.chainExtract("statusOfChat");
			if (chatOnObject != null) {
				chatOn = chatOnObject.stringValue().compareTo("enabled") == 0;
			}
			
			boolean socialStreamOn = true;
			AmfObject socialStreamOnObject = amfChannel.chainExtract("statusOfSocialStream");
			if (socialStreamOnObject != null) {
				socialStreamOn = socialStreamOnObject.stringValue().compareTo("enabled") == 0;
			}
			
			// The followed argument is a set lookup when a set exists, else the entry's own value;
			// rawVideoCodec holds JSON text and gives null when missing or unparseable.
			return new LiveChannel(
					channelId,
					channelTitle,
					tagline, 
					stringValue(amfChannel.chainExtract(BROADCASTER_NAME)),
					stringValue(amfChannel.chainExtract(THUMBNAIL_URL)), 
					isFeatured,
					followedChannelIds != null ? followedChannelIds.contains(channelId) : isFollowed,
					is3d,
					parseInt(amfChannel.chainExtract("viewerNumber")), 
					parseInt(amfChannel.chainExtract("followerNumber")),
					stringValue(amfChannel.chainExtract("textOnlyDescription")), 
					stringValue(amfChannel.chainExtract("startDate")),
					isOnline,
					chatOn,
					socialStreamOn,
					parseVideoCodecInfo(amfChannel.chainExtract("rawVideoCodec")));
		}
	}
	
	/**
	 * Runs the full live extraction, including adding followed ids to this instance's own set,
	 * then forces the flag to true.
	 */
	static class FollowedLiveChannelExtractor extends LiveChannelExtractor {
		public LiveChannel extractChannel(AmfObject amfChannel, SearchParameters<?> sp) {
			LiveChannel channel = super.extractChannel(amfChannel, sp);
			channel.setFollowed(true);
			return channel;
		}
	}
	
	static class RecordedChannelExtractor implements ChannelExtractor {
		@Override
		public String getKey() {
			return "recordeds";
		}
	
		@Override
		public Channel extractChannel(AmfObject amfChannel, SearchParameters<?> sp) {
			AmfObject channelId = amfChannel.chainExtract("channelId");
			AmfObject channelTitle = amfChannel.chainExtract("channelTitle");
			AmfObject videoId = amfChannel.chainExtract("videoId");
			AmfObject videoTitle = amfChannel.chainExtract("videoTitle");
			boolean isFeatured = false;
			// Recorded extraction reads sp.filter too, so sp must not be null here.
			if (sp.filter != FilterType.Featured) {
				AmfObject isFeaturedObj = amfChannel.chainExtract("isFeatured");
				if (isFeaturedObj != null) {
					isFeatured = isFeaturedObj.boolValue;
				}
			}
			AmfObject is3DObj = amfChannel.chainExtract("dimensionFormat");
			
			// Ids are parsed strictly: a missing id gives 0 but a non-numeric one throws
			// NumberFormatException. Missing titles become "", and the 3D flag comes only from
			// dimensionFormat.
			return new RecordedChannel(
					channelId == null ? 0L : Long.parseLong(channelId.stringValue()),
					channelTitle == null ? "" : channelTitle.stringValue(),
					videoId == null ? 0L : Long.parseLong(videoId.stringValue()),
					videoTitle == null ? "" : videoTitle.stringValue(),
					stringValue(amfChannel.chainExtract(BROADCASTER_NAME)),
					stringValue(amfChannel.chainExtract(THUMBNAIL_URL)),
					isFeatured,
                    false,
					is3DObj != null && is3DObj.stringValue().equals("stereo3d"),
					parseInt(stringValue(amfChannel.chainExtract("totalViewerNumber"))),
					stringValue(amfChannel.chainExtract("description")),
					longValue(amfChannel.chainExtract("videoDate")) * 1000L
					);
		}
	}

	static class UpcomingChannelExtractor implements ChannelExtractor {
		@Override
		public String getKey() {
			return "upcoming";
		}
	
		public UpcomingChannel extractChannel(AmfObject amfChannel, SearchParameters<?> sp) {
			boolean isFollowed = false;
			AmfObject isFollowedObj = amfChannel.chainExtract("followed");
			if (isFollowedObj != null) {
				isFollowed = isFollowedObj.boolValue;
			}
			boolean isFeatured = false;
			// Accepts a null sp, as getUpcomingFeatured passes; without a Featured filter the flag
			// comes from "eventIsFeatured".
			if (sp == null || sp.filter != FilterType.Featured) {
				AmfObject isFeaturedObj = amfChannel.chainExtract("eventIsFeatured");
				if (isFeaturedObj != null) {
					isFeatured = isFeaturedObj.boolValue;
				}
			}			
			boolean isEventAttended = false;
			AmfObject isEventAttendedObj = amfChannel.chainExtract("eventAttending");
			if (isEventAttendedObj != null) {
				isEventAttended = isEventAttendedObj.boolValue;
			}			
			int attenderCount = 0;
			// The count prefers "eventFollower" and falls back to "eventAttender"; with neither
			// present it stays 0, and unparseable text also gives 0.
			AmfObject attenderCountObj = amfChannel.chainExtract("eventFollower");
			if (attenderCountObj == null) {
				attenderCountObj = amfChannel.chainExtract("eventAttender");
			}
			if (attenderCountObj != null) {
				attenderCount = parseInt(attenderCountObj);
			}

			AmfObject is3DObj = amfChannel.chainExtract("dimensionFormat");
			// eventStartPst must be present: the lookup result is used without a null check.
			String eventStartPst = amfChannel.chainExtract("eventStartPst").stringValue();
			// Here statusOfSocialStream is read as a boolean, whereas the live and profile
			// extractors compare its text with "enabled".
			return new UpcomingChannel(
					parseLong(amfChannel.chainExtract("channelId")), 
					stringValue(amfChannel.chainExtract("channelTitle")), 
					stringValue(amfChannel.chainExtract(CHANNEL_PICTURE)), 
					stringValue(amfChannel.chainExtract(CHANNEL_PICTURE_FEATURED)), 
					is3DObj != null && is3DObj.stringValue().equals("stereo3d"),
					stringValue(amfChannel.chainExtract("channelUrl")),
					boolValue(amfChannel.chainExtract("channelIsFeatured")), 
					boolValue(amfChannel.chainExtract("channelIsLive")), 
					stringValue(amfChannel.chainExtract("eventDescription")), 
					attenderCount, 
					parseLong(amfChannel.chainExtract("eventId")), 
					isFeatured, 
					parseInt(amfChannel.chainExtract("eventLength")), 
					eventStartPst, 
					stringValue(amfChannel.chainExtract("eventTitle")), 
					isFollowed, 
					stringValue(amfChannel.chainExtract("userFullname")), 
					stringValue(amfChannel.chainExtract("userId")), 
					stringValue(amfChannel.chainExtract("userName")), 
					boolValue(amfChannel.chainExtract("statusOfSocialStream")), 
					isEventAttended);
		}
	}
	
	static class FollowedUpcomingChannelExtractor extends UpcomingChannelExtractor {
		public UpcomingChannel extractChannel(AmfObject amfChannel, SearchParameters<?> sp) {
			UpcomingChannel channel = super.extractChannel(amfChannel, sp);
			channel.setFollowed(true);
			return channel;
		}
	}

	/**
	 * Event profile replies use different member names, so this builds the channel directly
	 * instead of calling the parent method; the inherited key is unused because getEventProfile
	 * passes a single object, not a list.
	 */
	static class UpcomingEventProfileExtractor extends UpcomingChannelExtractor {
		@Override
		public UpcomingChannel extractChannel(AmfObject amfChannel, SearchParameters<?> sp) {
			return new UpcomingChannel(
					parseLong(amfChannel.chainExtract("channelId")),
					stringValue(amfChannel.chainExtract("channelTitle")),
					stringValue(amfChannel.chainExtract(THUMBNAIL_URL)), 
					stringValue(amfChannel.chainExtract(CHANNEL_PICTURE_FEATURED)), 
					boolValue(amfChannel.chainExtract("is3d")), 
					stringValue(amfChannel.chainExtract("channelUrl")), 
					boolValue(amfChannel.chainExtract("isFeatured")), 
					("" + stringValue(amfChannel.chainExtract("status"))).equals("live"),
					stringValue(amfChannel.chainExtract("eventDescription")),
					parseInt(amfChannel.chainExtract("eventAttender")), 
					parseLong(amfChannel.chainExtract("eventId")), 
					boolValue(amfChannel.chainExtract("isFeatured")), 
					parseInt(amfChannel.chainExtract("eventLength")), 
					stringValue(amfChannel.chainExtract("eventStartPst")), 
					stringValue(amfChannel.chainExtract("eventTitle")), 
					boolValue(amfChannel.chainExtract("followed")), 
					stringValue(amfChannel.chainExtract("userFullname")), 
					stringValue(amfChannel.chainExtract("userId")), 
					stringValue(amfChannel.chainExtract("userName")), 
					("" + stringValue(amfChannel.chainExtract("statusOfSocialStream"))).equals("enabled"),
					boolValue(amfChannel.chainExtract("eventAttending"))
			);
		}
	}
	
	public static Either<GatewayException, LiveChannel> getShowProfile(long channelId, String username, String sessionId) {
		Result<GatewayException, AmfObject> channelProfile = Gateway.getShowProfile(channelId, username, sessionId);
		// A fresh extractor is used, so no shared followed-id set applies and the followed flag
		// comes from the reply alone.
		return channelProfile.isSuccess() 
			? Success.create(new LiveChannelExtractor().extractChannel(channelProfile.getSuccess(), new LiveSearchParameters())) 
			: Error.<GatewayException, LiveChannel>create(channelProfile.getError());
	}
	
	public static Either<GatewayException, RecordedChannel> getVideoInfo(long videoId) {
		Result<GatewayException, AmfObject> channelProfile = Gateway.getVideoInfo(videoId);
		// extractRecordedChannel returns null when the reply has no "video" member, so a Success
		// here may carry null.
		return channelProfile.isSuccess() 
				? Success.create(extractRecordedChannel(videoId, channelProfile.getSuccess())) 
				: Error.<GatewayException, RecordedChannel>create(channelProfile.getError());
	}
		
	private static final RecordedChannel extractRecordedChannel(long videoId, AmfObject videoinfo) {
		AmfObject video = videoinfo.chainExtract("video");
		if (video == null) {
			return null;
		}
		
		// Every other member must be present, since each lookup is dereferenced directly; the
		// video id comes from the argument, and the date is converted by
		// ChannelUtils.rgwDateToLong rather than scaled by 1000 as in search results.
		return new RecordedChannel(video.chainExtract("channelId").longValue(), 
				video.chainExtract("channelTitle").stringValue(), 
				videoId, 
				video.chainExtract("videoTitle").stringValue(), 
				video.chainExtract(BROADCASTER_NAME).stringValue(), 
				video.chainExtract(THUMBNAIL_URL).stringValue(), 
				video.chainExtract("isFeatured").boolValue, 
                false,
				video.chainExtract("is3d").boolValue, 
				video.chainExtract("totalViewerNumber").intValue(), 
				video.chainExtract("description").stringValue(), 
				ChannelUtils.rgwDateToLong(video.chainExtract("videoDate").stringValue()));
	}
	
	public static Either<GatewayException, UpcomingChannel> getEventProfile(long eventId, String username, String sessionId) {
		Result<GatewayException, AmfObject> eventProfile = Gateway.getEventProfile(eventId, username, sessionId);
		return eventProfile.isSuccess() 
			? Success.create(new UpcomingEventProfileExtractor().extractChannel(eventProfile.getSuccess(), new UpcomingSearchParameters())) 
			: Error.<GatewayException, UpcomingChannel>create(eventProfile.getError());
	}

	static final VideoCodecInfo parseVideoCodecInfo(AmfObject ao) {
		VideoCodecInfo vci = null;
		// A null member or empty text gives null, and text that is not valid JSON also returns
		// null from the catch.
		if (ao != null && !Strings.isNullOrEmpty(ao.stringValue())) {
			JSONObject json;
			try {
				json = new JSONObject(ao.stringValue());
			} catch (JSONException e) {
				return vci;
			}			

			// Missing or non-numeric integer fields become -1 and missing strings become null; for
			// example {"width":1280} gives width 1280 and height -1.
			vci = new VideoCodecInfo(
					json.optInt("version", -1),
					json.optString("videoCodecType", null),
					json.optInt("videoBitrate", -1),
					json.optInt("width", -1),
					json.optInt("height", -1), 
					json.optInt("level", -1), 
					json.optString("levelName", null), 
					json.optInt("profile", -1), 
					json.optString("profileName", null),
					json.optInt("compatibleProfiles", -1));
		}
		
		return vci;
	}
}
