/*
 * Wraps a Retrofit-generated form-POST client for the RGW JSON endpoints and adds the parameters
 * the calls share. The constructor builds the OkHttp client, Gson and Retrofit service once, then
 * builds a fixed map of app fields that most calls send along with the session id and, for video
 * updates, the user name. Each public method returns an unexecuted Call, so the caller chooses
 * between execute() and enqueue() and decides which thread does the network work.
 */
package velbedex.bc.rgw;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.velbedex.velbedex.BuildConfig;

public class BroadcasterRgwClient {

    /**
     * The trailing slash matters because Retrofit rejects a base URL whose path does not end in
     * '/'.
     */
    private static final String SERVICE_URL = BuildConfig.server("https://rgw.broadcast.example") + "/";
    private static final int APP_TYPE = 302;

    private final String sessionId;
    private final String userName;

    private final BroadcasterRgwService service;
    private final Map<String, String> baseFields;

    public BroadcasterRgwClient(String sessionId, String userName) {
        this(sessionId, userName, new OkHttpClient.Builder());
    }

    /**
     * Callers can pass a preconfigured builder, for example with interceptors or timeouts; it is
     * built once here, so later changes to that builder do not reach this client.
     */
    public BroadcasterRgwClient(String sessionId, String userName, OkHttpClient.Builder builder) {
        this.sessionId = sessionId;
        this.userName = userName;

        service = createService(builder);
        baseFields = getBaseFields();
    }

    private BroadcasterRgwService createService(OkHttpClient.Builder builder) {
        OkHttpClient client = builder.build();
        Gson gson = createGson();
        Retrofit retrofit = createRetrofit(client, gson);
        return retrofit.create(BroadcasterRgwService.class);
    }

    private Gson createGson() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .create();
    }

    private Retrofit createRetrofit(OkHttpClient client, Gson gson) {
        return new Retrofit.Builder()
                .baseUrl(SERVICE_URL)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();
    }

    /**
     * Built once per client, so the locale is fixed at construction and later changes to the
     * device default are not sent.
     */
    private Map<String, String> getBaseFields() {
        Map<String, String> baseFields = new HashMap<>();
        baseFields.put("appType", Integer.toString(APP_TYPE));
        baseFields.put("appVersion", "1");
        baseFields.put("appFlavor", "1");
        baseFields.put("brandId", "1");
        baseFields.put("deviceOS", "Android");
        baseFields.put("locale", getLocale().toString());
        return baseFields;
    }

    /**
     * Example: a default of ja_JP is sent as "ja_JP", while a plain "ja" with no country, or
     * fr_FR, is sent as "en_US".
     */
    private Locale getLocale() {
        Locale locale = Locale.getDefault();
        // Only locales equal to JAPAN or KOREA pass through; any other default is sent as US.
        return Locale.JAPAN.equals(locale) || Locale.KOREA.equals(locale) ? locale : Locale.US;
    }

    public Call<GetServerResponse> getServer(long channelId, String failedServer) {
        return service.getServer(baseFields, sessionId, channelId, failedServer);
    }

    public Call<RgwResponse> setBroadcastTitle(long channelId, String title) {
        return service.setBroadcastTitle(baseFields, sessionId, channelId, title);
    }

    public Call<RgwResponse> updateVideo(
            long videoId,
            String title,
            String description,
            boolean isPublic,
            List<String> tags) {
        // Null tags become an empty list, and Retrofit writes one tags[] entry per element, so no
        // tags are sent.
        List<String> notNullTags = tags != null ? tags : Collections.<String>emptyList();
        // This overload leaves videoFileName null, and Retrofit omits null @Field values, so only
        // videoId identifies the video. isPublic is inverted because the endpoint takes isPrivate:
        // passing true sends isPrivate=false.
        return service.updateByUser(
                baseFields,
                sessionId,
                userName,
                videoId,
                null,
                title,
                description,
                !isPublic,
                notNullTags);
    }

    public Call<RgwResponse> updateVideo(
            String videoFileName,
            String title,
            String description,
            boolean isPublic,
            List<String> tags) {
        List<String> notNullTags = tags != null ? tags : Collections.<String>emptyList();
        // The reverse of the id overload: videoId is null and omitted, so the file name identifies
        // the video.
        return service.updateByUser(
                baseFields,
                sessionId,
                userName,
                null,
                videoFileName,
                title,
                description,
                !isPublic,
                notNullTags);
    }

    public Call<MainInfoResponse> getMainInfo(String videoFileName) {
        // Unlike the other calls, this one sends none of the base app fields, only the session,
        // user and file name.
        return service.getMainInfo(sessionId, userName, videoFileName);
    }
}
