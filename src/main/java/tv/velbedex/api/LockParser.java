/*
 * Reads the error body of a failed Retrofit response as a LockHolder. A private Gson maps
 * snake_case JSON keys onto camelCase fields and hands LockHolder itself to
 * LockHolderDeserializer.
 */
package tv.velbedex.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import javax.annotation.Nullable;

import retrofit2.Response;

import tv.velbedex.api.data.lock.LockHolder;
import tv.velbedex.api.deserializer.LockHolderDeserializer;

public class LockParser {

    private final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .registerTypeAdapter(LockHolder.class, new LockHolderDeserializer())
            .create();

    @Nullable
    public LockHolder lockHolderFromResponse(Response response) {
        // Stays null when reading the body throws an IOException, so callers get null instead of
        // an exception; an OkHttp body can be read only once.
        LockHolder lockHolder = null;
        try {
            //noinspection ConstantConditions
            lockHolder = gson.fromJson(response.errorBody().string(), LockHolder.class);
        } catch (IOException e) {

        }
        return lockHolder;
    }
}
