/*
 * Builds the Retrofit implementation of RgwApi and wraps its endpoints with the fixed extra
 * parameters each one needs. Gson parses responses, taking field names as written and reading
 * dates as epoch seconds. Every method only builds and returns a Call; nothing is sent until that
 * call is executed or enqueued.
 */
package tv.velbedex.list.internal.rgw;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.velbedex.list.internal.data.FollowedChannelsResponse;
import tv.velbedex.list.internal.data.FollowedUpcomingResponse;
import tv.velbedex.list.internal.data.SearchBroadcastResponse;
import tv.velbedex.list.internal.data.SearchMediaResponse;
import tv.velbedex.list.internal.data.SearchRecordedResponse;
import tv.velbedex.velbedex.BuildConfig;

public class RgwClient
{
    /**
     * Retrofit requires a base URL that ends in a slash, hence the one appended here.
     */
    private static final String SERVICE_URL = BuildConfig.server("https://rgw.example") + "/";
    private final RgwApi api;

    public RgwClient()
    {
        api = createApi();
    }

    private RgwApi createApi()
    {
        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.baseUrl(SERVICE_URL);
        // Each RgwClient instance builds its own HTTP client here.
        retrofitBuilder.client(new OkHttpClient());
        retrofitBuilder.addConverterFactory(createConverterFactory());

        Retrofit retrofit = retrofitBuilder.build();

        return retrofit.create(RgwApi.class);
    }

    private Converter.Factory createConverterFactory()
    {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // IDENTITY matches JSON keys to Java field names exactly, with no case conversion.
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.IDENTITY);

        // Dates arrive as seconds since the epoch
        gsonBuilder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>()
        {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
            {
                // A value that is not a JSON primitive makes getAsJsonPrimitive throw. For
                // example, 1500000000 seconds becomes 1500000000000 milliseconds.
                long seconds = json.getAsJsonPrimitive().getAsLong();
                return new Date(seconds*1000);
            }
        });

        return GsonConverterFactory.create(gsonBuilder.create());
    }

    //region discovery
    public Call<SearchBroadcastResponse> searchBroadcast(
            int page,
            int limit,
            String category,
            String location,
            boolean includeOffline
    )
    {
        Map<String, Object> params = new HashMap<>();
        params.put("onlyLiveHttp", true);
        // A non-null location switches the order to most-relevant and sets listPwProtected to
        // true; with a null location the order is most-popular and listPwProtected is false.
        params.put("order", (location != null) ? "most-relevant" : "most-popular");
        params.put("includeOffline", includeOffline);
        params.put("includeVideoCodec", true);
        params.put("showGeoLocked", true);
        params.put("listPwProtected", location != null);
        params.put("includeDescription", false);

        return api.searchBroadcast(page, limit, category, location, params);
    }

    public Call<SearchRecordedResponse> searchRecorded(
            int page,
            int limit,
            String category,
            String location
    )
    {
        Map<String, Object> params = new HashMap<>();
        params.put("onlyLiveHttp", true);
        // Recorded search always orders by most-popular-month and asks for descriptions, unlike
        // the other two searches, and it takes no includeOffline flag.
        params.put("order", "most-popular-month");
        params.put("includeDescription", true);
        return api.searchRecorded(page, limit, category, location, params);
    }

    public Call<SearchMediaResponse> searchMedia(
            int page,
            int limit,
            String category,
            String location,
            boolean includeOffline
    )
    {
        // Same flags as searchBroadcast, apart from the fixed most-popular-month order and no
        // listPwProtected entry.
        Map<String, Object> params = new HashMap<>();
        params.put("onlyLiveHttp", true);
        params.put("includeOffline", includeOffline);
        params.put("order", "most-popular-month");
        params.put("includeVideoCodec", true);
        params.put("showGeoLocked", true);
        params.put("includeDescription", false);



        return api.searchMedia(page, limit, category, location, params);
    }
    //endregion discovery

    public Call<FollowedChannelsResponse> listFollowedChannels(int page, int limit, String sessionId, String userName)
    {
        // Followed channels always send includePasswordProtected; the int page and limit widen to
        // the long fields declared in RgwApi.
        Map<String, Object> params = new HashMap<>();
        params.put("includePasswordProtected", true);
        return api.listFollowedChannels(page, limit, sessionId, userName, params);
    }

    public Call<FollowedUpcomingResponse> listFollowedUpcoming(int page, int limit, String sessionId, String userName)
    {
        // This endpoint has no parameter map, so only the paging and session fields are sent.
        return api.listFollowedUpcoming(page, limit, sessionId, userName);
    }
}
