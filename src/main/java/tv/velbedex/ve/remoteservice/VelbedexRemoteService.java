/*
 * Declares the Retrofit description of the remote JSON API: each method becomes a form-encoded
 * POST to a path of the form /json.php/Group.method, with the request body built from the
 * annotated parameters. Every method also takes an extras map whose entries join the same form, so
 * fields shared by all requests can be supplied in one place by the caller. Calls that act for a
 * user carry a sessionId and most also a userName, while loginMobile and refreshSession deal with
 * the session itself. Each method returns an unsent Call, and nothing reaches the network until
 * the caller executes or enqueues it.
 */
package tv.velbedex.ve.remoteservice;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import tv.velbedex.ve.remoteservice.data.AdvertsResponse;
import tv.velbedex.ve.remoteservice.data.BenefitsResponse;
import tv.velbedex.ve.remoteservice.data.CreateChannelResponse;
import tv.velbedex.ve.remoteservice.data.EventProfile;
import tv.velbedex.ve.remoteservice.data.FeaturedEvents;
import tv.velbedex.ve.remoteservice.data.FollowChannelResponse;
import tv.velbedex.ve.remoteservice.data.FollowEventResponse;
import tv.velbedex.ve.remoteservice.data.FollowedChannels;
import tv.velbedex.ve.remoteservice.data.FollowedEvents;
import tv.velbedex.ve.remoteservice.data.GetServerResponse;
import tv.velbedex.ve.remoteservice.data.OwnVideos;
import tv.velbedex.ve.remoteservice.data.RegistrationResponse;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.ve.remoteservice.data.RgwResponse;
import tv.velbedex.ve.remoteservice.data.SendSuccess;

/**
 * Package-private, so only code in this package can use it directly. The leading slash in every
 * path makes Retrofit resolve it against the host root of the base URL, dropping any path the base
 * URL carries.
 */
interface VelbedexRemoteService {
	/**
	 * Sends the credentials as plain form fields. Retrofit writes getTwitter as the string true or
	 * false, and the reply is parsed into a RemoteUser.
	 */
	@FormUrlEncoded
	@POST("/json.php/Broadcaster.loginMobile")
	Call<RemoteUser> loginMobile(
			@Field("userName") String userName,
			@Field("password") String password,
			@Field("getTwitter") boolean getTwitter,
			@FieldMap Map<String, String> extras);

	@FormUrlEncoded
	@POST("/json.php/Broadcaster.refreshSession")
	Call<RgwResponse> refreshSession(
			@FieldMap Map<String, String> extras,
			@Field("sessionId") String sessionId);

	/**
	 * page and limit are sent as decimal numbers and pick which slice of the list comes back. The
	 * same pair appears on the other listing calls.
	 */
	@FormUrlEncoded
	@POST("/json.php/Velbedex.listFollowedChannels")
	Call<FollowedChannels> listFollowedChannels(
			@FieldMap Map<String, String> extras,
			@Field("sessionId") String sessionId,
			@Field("userName") String userName,
			@Field("page") long page,
			@Field("limit") long limit);

	/**
	 * Sends a categoryId where the followed listings send a userName. The page and limit pair
	 * works the same way.
	 */
	@FormUrlEncoded
	@POST("/json.php/Velbedex.getUpcomingFeatured")
	Call<FeaturedEvents> getFeaturedEvents(
			@FieldMap Map<String, String> extras,
			@Field("sessionId") String sessionId,
			@Field("categoryId") String categoryId,
			@Field("page") long page,
			@Field("limit") long limit);

	@FormUrlEncoded
	@POST("/json.php/Velbedex.listFollowedUpcoming")
	Call<FollowedEvents> listFollowedEvents(
			@FieldMap Map<String, String> extras,
			@Field("sessionId") String sessionId,
			@Field("userName") String userName,
			@Field("page") long page,
			@Field("limit") long limit);

	/**
	 * The channel id travels under the form key channelCode, and failedServer is passed as given.
	 * The reply's serverUrl carries the address string.
	 */
	@FormUrlEncoded
	@POST("/json.php/Broadcaster.getServer")
	Call<GetServerResponse> getServer(
			@FieldMap Map<String, String> extras,
			@Field("sessionId") String sessionId,
			@Field("channelCode") long channelId,
			@Field("failedServer") String failedServer);

	@FormUrlEncoded
	@POST("/json.php/Velbedex.feedback")
	Call<RgwResponse> feedback(
			@FieldMap Map<String, String> extras,
			@Field("device") String device,
			@Field("message") String message,
			@Field("team") String team,
			@Field("version") String version);

	/**
	 * unFollowUser and followUser share one parameter list and response type and differ only in
	 * the path. A change to one form usually has to be copied to the other.
	 */
	@FormUrlEncoded
	@POST("/json.php/Velbedex.unFollowUser")
	Call<FollowChannelResponse> unFollowUser(
			@FieldMap Map<String, String> extras,
			@Field("channelId") long channelId,
			@Field("sessionId") String sessionId,
			@Field("userName") String userName);

	@FormUrlEncoded
	@POST("/json.php/Velbedex.getEventProfile")
	Call<EventProfile> getEventProfile(
			@FieldMap Map<String, String> extras,
			@Field("sessionId") String sessionId,
			@Field("userName") String userName,
			@Field("eventId") long eventId);

	@FormUrlEncoded
	@POST("/json.php/Velbedex.followUser")
	Call<FollowChannelResponse> followUser(
			@FieldMap Map<String, String> extras,
			@Field("channelId") long channelId,
			@Field("sessionId") String sessionId,
			@Field("userName") String userName);

	/**
	 * Paths are sent exactly as written, so followEvent, unfollowEvent and unFollowUser must keep
	 * their present spelling and letter case.
	 */
	@FormUrlEncoded
	@POST("/json.php/Velbedex.followEvent")
	Call<FollowEventResponse> followEvent(
			@FieldMap Map<String, String> extras,
			@Field("eventId") long eventId,
			@Field("sessionId") String sessionId,
			@Field("userName") String userName);

	@FormUrlEncoded
	@POST("/json.php/Velbedex.unfollowEvent")
	Call<FollowEventResponse> unfollowEvent(
			@FieldMap Map<String, String> extras,
			@Field("eventId") long eventId,
			@Field("sessionId") String sessionId,
			@Field("userName") String userName);

	@FormUrlEncoded
	@POST("/json.php/Velbedex.createChannel")
	Call<CreateChannelResponse> createChannel(
			@FieldMap Map<String, String> extras,
			@Field("sessionId") String sessionId,
			@Field("userName") String userName,
			@Field("channelTitle") String channelTitle);

	@FormUrlEncoded
	@POST("/json.php/Broadcaster.setBroadcastTitle")
	Call<RgwResponse> setBroadcastTitle(
			@FieldMap Map<String, String> extras,
			@Field("sessionId") String sessionId,
			@Field("channelId") long channelId,
			@Field("title") String title);

	/**
	 * The reply type adds errors and errorTokens objects on top of the base response.
	 */
	@FormUrlEncoded
	@POST("/json.php/Velbedex.registerUser")
	Call<RegistrationResponse> registerUser(
			@FieldMap Map<String, String> extras,
			@Field("email") String email,
			@Field("password") String password,
			@Field("captchaId") String configuration,
			@Field("captchaText") String captchaText,
			@Field("siteSession") String siteSession);

	@FormUrlEncoded
	@POST("/json.php/Velbedex.forgotPassword")
	Call<RgwResponse> forgotPassword(
			@FieldMap Map<String, String> extras,
			@Field("email") String email,
			@Field("captchaId") String configuration,
			@Field("captchaText") String captchaText,
			@Field("siteSession") String siteSession);

	/**
	 * Carries no sessionId. The email, the new password and the verificationCode are its only
	 * fields besides extras.
	 */
	@FormUrlEncoded
	@POST("/json.php/Velbedex.changePassword")
	Call<RgwResponse> changePassword(
			@FieldMap Map<String, String> extras,
			@Field("email") String email,
			@Field("password") String password,
			@Field("verificationCode") String verificationCode);

	@FormUrlEncoded
	@POST("/json.php/Purchase.getUserBenefits")
	Call<BenefitsResponse> getBenefits(
			@FieldMap Map<String, String> extras,
			@Field("userName") String userName,
			@Field("sessionId") String sessionId);

	/**
	 * channelId is a boxed Long so a caller can pass null, and Retrofit leaves a null field out of
	 * the body, so the channel key is then omitted entirely.
	 */
	@FormUrlEncoded
	@POST("/json.php/Video.getAllByUser")
	Call<OwnVideos> getVideosOfUser(
			@FieldMap Map<String, String> extras,
			@Field("sessionId") String sessionId,
			@Field("userName") String userName,
			@Field("channel") Long channelId,
			@Field("page") long page,
			@Field("limit") long limit,
			@Field("enableTagsArray") boolean enableTagsArray);

	@FormUrlEncoded
	@POST("/json.php/Video.dropVideo")
	Call<RgwResponse> dropVideo(
			@FieldMap Map<String, String> extras,
			@Field("sessionId") String sessionId,
			@Field("userName") String userName,
			@Field("videoId") long videoId);

	/**
	 * Each element of tags is sent as its own tags[] field, so the tags a and b yield
	 * tags[]=a&tags[]=b. An empty list adds no tags[] field at all.
	 */
	@FormUrlEncoded
	@POST("/json.php/Video.updateByUser")
	Call<RgwResponse> updateByUser(
			@FieldMap Map<String, String> extras,
			@Field("sessionId") String sessionId,
			@Field("userName") String userName,
			@Field("videoId") Long channelId,
			@Field("videoFileName") String videoFileName,
			@Field("title") String title,
			@Field("description") String description,
			@Field("isPrivate") boolean isPrivate,
			@Field("tags[]") List<String> tags);

	/**
	 * opt_out is a boxed Integer so it can be null and then left out of the form. No sessionId or
	 * userName is sent.
	 */
	@FormUrlEncoded
	@POST("/json.php/Viewer.getAdverts")
	Call<AdvertsResponse> getAdverts(
			@FieldMap Map<String, String> extras,
			@Field("mediaType") String mediaType,
			@Field("mediaId") String mediaId,
			@Field("adid") String adid,
			@Field("opt_out") Integer adIdOptedOut,
			@Field("device") String device,
			@Field("countryCode") String countryCode,
			@Field("highlightId") String highlightId);

	@FormUrlEncoded
	@POST("/json.php/Velbedex.sendSocialStreamMessage")
	Call<SendSuccess> sendSocialStreamMessage(
			@Field("channelId") long channelId,
			@Field("message") String message,
			@FieldMap Map<String, Object> socialStream,
			@Field("sessionId") String sessionId,
			@Field("userName") String userName,
			@FieldMap Map<String, String> extras
	);
}
