package tv.velbedex.ve.remoteservice;

import android.os.Build;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ums.api.ContentType;
import tv.velbedex.ve.remoteservice.data.AdvertsResponse;
import tv.velbedex.ve.remoteservice.data.BenefitsResponse;
import tv.velbedex.ve.remoteservice.data.CreateChannelResponse;
import tv.velbedex.ve.remoteservice.data.FeaturedEvents;
import tv.velbedex.ve.remoteservice.data.FollowChannelResponse;
import tv.velbedex.ve.remoteservice.data.FollowEventResponse;
import tv.velbedex.ve.remoteservice.data.FollowedChannels;
import tv.velbedex.ve.remoteservice.data.FollowedEvents;
import tv.velbedex.ve.remoteservice.data.OwnVideos;
import tv.velbedex.ve.remoteservice.data.RegistrationResponse;
import tv.velbedex.ve.remoteservice.data.RemoteUser;
import tv.velbedex.ve.remoteservice.data.RgwResponse;
import tv.velbedex.ve.remoteservice.data.SendSuccess;
import tv.velbedex.ve.remoteservice.data.SocialNetworks;
import tv.velbedex.velbedex.BuildConfig;
import tv.velbedex.velbedex.DI;

/**
 * Builds the form-encoded JSON gateway calls of the app. Every call carries the same base fields.
 * The calls made on behalf of the logged in user take its session id and user name from
 * LoginState when the call is built; logged out, both are null and Retrofit leaves them out. The
 * returned Calls are not yet run; the caller picks execute or enqueue.
 */
public class VelbedexRemoteClient {

    private static final String SERVICE_URL = BuildConfig.server("https://" + BuildConfig.RGW_HOST) + "/";
    /**
     * Feedback goes to the Android team.
     */
    private static final String FEEDBACK_TEAM = "android";

    private final VelbedexRemoteService service;
    private final Map<String, String> extras;

    public VelbedexRemoteClient() {
        service = new Retrofit.Builder()
                .baseUrl(SERVICE_URL)
                .client(new OkHttpClient())
                // IDENTITY keeps JSON keys equal to the Java field names of the response classes.
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                        .create()))
                .build()
                .create(VelbedexRemoteService.class);
        // Built once, so the locale field reflects the default locale at construction.
        extras = getBaseFields();
    }

    private Map<String, String> getBaseFields() {
        Map<String, String> baseFields = new HashMap<>();
        baseFields.put("appType", Integer.toString(BuildConfig.APP_ID));
        baseFields.put("appVersion", Integer.toString(BuildConfig.APP_VERSION));
        baseFields.put("appFlavor", Integer.toString(BuildConfig.APP_FLAVOR));
        baseFields.put("brandId", Integer.toString(BuildConfig.APP_BRAND_ID));
        baseFields.put("deviceOS", "Android");
        baseFields.put("locale", getLocale().toString());
        return baseFields;
    }

    private Locale getLocale() {
        Locale locale = Locale.getDefault();
        // Only locales equal to JAPAN or KOREA pass through; any other default is sent as US.
        return Locale.JAPAN.equals(locale) || Locale.KOREA.equals(locale) ? locale : Locale.US;
    }

    @Nullable
    private String sessionId() {
        RemoteUser user = DI.getComponent().loginState().getUser();
        return user != null ? user.sessionId : null;
    }

    @Nullable
    private String userName() {
        RemoteUser user = DI.getComponent().loginState().getUser();
        return user != null ? user.userName : null;
    }

    /**
     * The reply carries the user's twitter account as well.
     */
    public Call<RemoteUser> loginMobile(String userName, String password) {
        return service.loginMobile(userName, password, true, extras);
    }

    public Call<RgwResponse> refreshSession(String sessionId) {
        return service.refreshSession(extras, sessionId);
    }

    public Call<BenefitsResponse> getBenefits() {
        return service.getBenefits(extras, userName(), sessionId());
    }

    public Call<RgwResponse> changePassword(String email, String password, String verificationCode) {
        return service.changePassword(extras, email, password, verificationCode);
    }

    public Call<RgwResponse> resetPassword(String email) {
        return resetPassword(email, null, null);
    }

    /**
     * The captcha is needed once the server has asked for one; a null id sends none.
     */
    public Call<RgwResponse> resetPassword(String email, @Nullable String captchaId, @Nullable String captchaText) {
        return service.forgotPassword(extras, email, captchaId, captchaText, null);
    }

    public Call<RegistrationResponse> registerUser(String email, String password) {
        return registerUser(email, password, null, null);
    }

    public Call<RegistrationResponse> registerUser(String email, String password, @Nullable String captchaId, @Nullable String captchaText) {
        return service.registerUser(extras, email, password, captchaId, captchaText, null);
    }

    public Call<CreateChannelResponse> createChannel(String channelTitle) {
        return service.createChannel(extras, sessionId(), userName(), channelTitle);
    }

    /**
     * Sends the message with the device model and the app version.
     */
    public Call<RgwResponse> feedback(String message) {
        String device = String.format("%s %s", Build.MANUFACTURER, Build.MODEL);
        return service.feedback(extras, device, message, FEEDBACK_TEAM, BuildConfig.VERSION_NAME);
    }

    public Call<FeaturedEvents> getFeaturedEvents(String categoryId, int page, int limit) {
        return service.getFeaturedEvents(extras, sessionId(), categoryId, page, limit);
    }

    /**
     * Videos of every channel of the user.
     */
    public Call<OwnVideos> getVideosOfUser(int page, int limit) {
        return videosOfUser(null, page, limit);
    }

    public Call<OwnVideos> getVideosOfUser(long channelId, int page, int limit) {
        return videosOfUser(channelId, page, limit);
    }

    private Call<OwnVideos> videosOfUser(@Nullable Long channelId, int page, int limit) {
        // Tags are asked for as a list, the form OwnVideo.tags takes.
        return service.getVideosOfUser(extras, sessionId(), userName(), channelId, page, limit, true);
    }

    public Call<RgwResponse> dropVideo(long videoId) {
        return service.dropVideo(extras, sessionId(), userName(), videoId);
    }

    public Call<RgwResponse> updateVideo(long videoId, String title, String description, boolean isPrivate, @Nullable List<String> tags) {
        // A null tag list is replaced by an empty one, so the service always gets a list.
        List<String> notNullTags = tags != null ? tags : Collections.<String>emptyList();
        return service.updateByUser(extras, sessionId(), userName(), videoId, null, title, description, isPrivate, notNullTags);
    }

    public Call<FollowChannelResponse> followChannel(long channelId) {
        return service.followUser(extras, channelId, sessionId(), userName());
    }

    public Call<FollowChannelResponse> unFollowChannel(long channelId) {
        return service.unFollowUser(extras, channelId, sessionId(), userName());
    }

    public Call<FollowEventResponse> followEvent(long eventId) {
        return service.followEvent(extras, eventId, sessionId(), userName());
    }

    public Call<FollowEventResponse> unFollowEvent(long eventId) {
        return service.unfollowEvent(extras, eventId, sessionId(), userName());
    }

    public Call<FollowedChannels> listFollowedChannels(long page, long limit) {
        return service.listFollowedChannels(extras, sessionId(), userName(), page, limit);
    }

    public Call<FollowedEvents> listFollowedEvents(long page, long limit) {
        return service.listFollowedEvents(extras, sessionId(), userName(), page, limit);
    }

    public Call<AdvertsResponse> getAdverts(ContentDescriptor content, @Nullable String advertisingId, boolean limitAdTracking) {
        String mediaType = content.contentType == ContentType.LIVE ? "channel" : "recorded";
        String mediaId = Long.toString(content.contentId);
        String countryCode = getLocale().getCountry();
        // Retrofit omits null @Field values, so opt_out is sent only as 1 and never as 0.
        Integer optOut = limitAdTracking ? 1 : null;
        return service.getAdverts(extras, mediaType, mediaId, advertisingId, optOut, "mobile", countryCode, null);
    }

    /**
     * Each network is sent as its own socialStream[name]=true field, name in lower case.
     */
    public Call<SendSuccess> sendSocialStreamMessage(long channelId, String message, List<SocialNetworks> networks) {
        Map<String, Object> socialStream = new HashMap<>();
        for (SocialNetworks network : networks) {
            socialStream.put(String.format("socialStream[%s]", network.name().toLowerCase(Locale.ENGLISH)), true);
        }
        return service.sendSocialStreamMessage(channelId, message, socialStream, sessionId(), userName(), extras);
    }
}
