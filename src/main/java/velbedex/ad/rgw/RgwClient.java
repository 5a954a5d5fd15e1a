/*
 * Creates the Retrofit service for the ads gateway and exposes one call, getAdverts, which maps
 * content and tracking settings to the form fields the service expects. Construction adds the
 * response interceptor to the OkHttp builder, configures Gson and precomputes a map of fixed
 * fields sent with every request. The locale rule in getLocale feeds both that map and the
 * per-call country code.
 */
package velbedex.ad.rgw;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.velbedex.BuildConfig;

@Singleton
public class RgwClient {
    private static final int APP_TYPE = 302;
    private static final String SERVICE_URL = BuildConfig.server(String.format(Locale.ENGLISH, "https://%s", "ads-gateway.example")) + "/json.php/";

    private final RgwService service;
    private final Map<String, String> baseFields;

    /**
     * Injected as a singleton with a default OkHttp builder. The other constructor takes a
     * caller's builder and adds the interceptor to it.
     */
    @Inject
    public RgwClient() {
        this(new OkHttpClient.Builder());
    }

    public RgwClient(OkHttpClient.Builder httpClientBuilder) {
        // Must be added before build(). Without it, an empty ads value of false or [] would fail
        // to parse as an object.
        httpClientBuilder.addInterceptor(new GetAdvertsEmptyTypeFixer());
        final OkHttpClient httpClient = httpClientBuilder.build();
        service = new Retrofit.Builder()
                .baseUrl(SERVICE_URL)
                .client(httpClient)
                .addConverterFactory(gsonConverterFactory())
                .build()
                .create(RgwService.class);

        // The locale is captured once here, while countryCode in getAdverts is read on each call.
        // A later change of default locale therefore affects only the country code.
        baseFields = getBaseFields();
    }

    // Dates arrive as epoch seconds
    private GsonConverterFactory gsonConverterFactory() {
        return GsonConverterFactory.create(new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
                    @Override
                    public Date deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
                        // Seconds are scaled to milliseconds, so 2 becomes 2000 ms after the
                        // epoch.
                        return new Date(json.getAsJsonPrimitive().getAsLong() * 1000L);
                    }
                })
                .create());
    }

    private Map<String, String> getBaseFields() {
        final Map<String, String> baseFields = new HashMap<>();
        baseFields.put("appType", Integer.toString(APP_TYPE));
        baseFields.put("appVersion", "1");
        baseFields.put("appFlavor", "1");
        baseFields.put("brandId", "1");
        baseFields.put("deviceOS", "Android");
        baseFields.put("locale", getLocale().toString());
        return baseFields;
    }

    public Call<AdvertsResponse> getAdverts(ContentDescriptor content, String rgwKey, boolean limitAdTracking) {
        String mediaType = content.contentType == ContentType.LIVE ? "channel" : "recorded";
        String mediaId = Long.toString(content.contentId);
        String countryCode = getLocale().getCountry();
        // Retrofit leaves out null form fields, so opt_out is sent as 1 only when tracking is
        // limited and is omitted otherwise. The same applies to a null rgwKey and to the null
        // highlightId.
        Integer optOut = limitAdTracking ? 1 : null;
        return service.getAdverts(baseFields, mediaType, mediaId, rgwKey, optOut, "mobile", countryCode, null);
    }

    private Locale getLocale() {
        final Locale l = Locale.getDefault();
        // Only an exact match on Japan or Korea is kept. For example, ja_JP stays, while fr_FR or
        // a plain ja becomes en_US, whose country is US.
        return Locale.JAPAN.equals(l) || Locale.KOREA.equals(l) ? l : Locale.US;
    }
}
