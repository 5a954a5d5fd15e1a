/*
 * Builds Retrofit access to the main API host and the OAuth host, and hands out service proxies
 * for them. Both Retrofit instances share one OkHttpClient whose TokenInterceptor adds a Bearer
 * Authorization header while a token is set. A call to setAccessToken therefore affects every
 * later request through any service returned here. Proxies are created on first request and cached
 * by interface class.
 */
package tv.velbedex.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import tv.velbedex.api.data.Component;
import tv.velbedex.api.data.DescriptionLink;
import tv.velbedex.api.data.design.TabType;
import tv.velbedex.api.data.media.MediaPager;
import tv.velbedex.api.deserializer.ComponentDeserializer;
import tv.velbedex.api.deserializer.DateDeserializer;
import tv.velbedex.api.deserializer.DescriptionLinkTypeDeserializer;
import tv.velbedex.api.deserializer.MediaPagerDeserializer;
import tv.velbedex.api.deserializer.TabTypeDeserializer;
import tv.velbedex.velbedex.BuildConfig;

public class VelbedexApiClient {
    public static final String MEDIA_FORMAT_HLS_MP4 = "HLS,MP4";
    /**
     * Built from BuildConfig.server for the default API host. The trailing slash is appended
     * because Retrofit resolves relative paths such as channels/{channelId}.json against the base
     * URL, and it rejects a base URL whose path lacks a final slash.
     */
    private static final String SERVICE_URL = BuildConfig.server("https://api.velbedex.tv") + "/";
    private final TokenInterceptor tokenInterceptor;
    /**
     * Keyed only by interface class, so each interface is created once, with whichever Retrofit
     * instance first asks for it.
     */
    private final ConcurrentHashMap<Class, Object> services;
    private final Retrofit retrofit;
    private final Retrofit retrofitOAuth;

    public VelbedexApiClient() {
        this(null);
    }

    public VelbedexApiClient(@Nullable String accessToken) {
        this(accessToken, new OkHttpClient.Builder());
    }

    /**
     * The interceptor is added to the caller's builder before it is built, so settings already on
     * that builder apply to both hosts.
     */
    public VelbedexApiClient(@Nullable String accessToken, OkHttpClient.Builder builder) {
        final GsonBuilder gsonBuilder = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(MediaPager.class, new MediaPagerDeserializer())
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .registerTypeAdapter(DescriptionLink.Type.class, new DescriptionLinkTypeDeserializer())
                .registerTypeAdapter(TabType.class, new TabTypeDeserializer())
                .registerTypeAdapter(Component.class, new ComponentDeserializer());

        tokenInterceptor = new TokenInterceptor();
        // A null token leaves the field null, so requests carry no Authorization header until
        // setAccessToken supplies one.
        if (accessToken != null) {
            tokenInterceptor.token = accessToken;
        }

        final OkHttpClient okHttpClient = builder.addInterceptor(tokenInterceptor).build();

        services = new ConcurrentHashMap<>();
        retrofit = new Retrofit.Builder()
                .baseUrl(getServiceUrl())
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .build();
        // Uses the same client and Gson settings as the main instance, so OAuth requests also
        // carry the bearer header while a token is set.
        retrofitOAuth = new Retrofit.Builder()
                .baseUrl(VelbedexOAuthService.SERVICE_URL)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()))
                .build();
    }


    public VelbedexApiService getVelbedexApiService() {
        return getService(VelbedexApiService.class);
    }

    public VelbedexMediaService getVelbedexMediaService() {
        return getService(VelbedexMediaService.class);
    }

    public VelbedexOAuthService getVelbedexOAuthService() {
        return getServiceWithRetrofit(retrofitOAuth, VelbedexOAuthService.class);
    }

    /**
     * An empty string is treated as null, so either value stops the header. The volatile field
     * lets requests on other threads see the change.
     */
    public void setAccessToken(@Nullable String accessToken) {
        if (accessToken != null && accessToken.isEmpty()) {
            accessToken = null;
        }
        tokenInterceptor.token = accessToken;
    }

    /**
     * Called from the constructor, so an override runs before subclass fields are assigned.
     */
    protected String getServiceUrl() {
        return SERVICE_URL;
    }

    protected <T> T getService(Class<T> clazz) {
        return getServiceWithRetrofit(retrofit, clazz);
    }

    @SuppressWarnings("unchecked")
    protected <T> T getServiceWithRetrofit(Retrofit r, Class<T> clazz) {
        // The containsKey check avoids creating a proxy on every call. If two threads race,
        // putIfAbsent keeps the first proxy, so every caller receives the same instance.
        if (!services.containsKey(clazz)) {
            services.putIfAbsent(clazz, r.create(clazz));
        }
        return (T) services.get(clazz);
    }

    static class TokenInterceptor implements Interceptor {

        @Nullable
        volatile String token = null;

        private TokenInterceptor() {
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request;
            if (token != null) {
                final Request.Builder requestBuilder = chain.request().newBuilder();
                requestBuilder.addHeader("Authorization", String.format("Bearer %s", token));
                request = requestBuilder.build();
            } else {
                request = chain.request();
            }
            return chain.proceed(request);
        }
    }
}
