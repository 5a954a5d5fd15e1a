/*
 * Declares four form-encoded POST endpoints whose implementation Retrofit generates: each @Field
 * becomes one form entry, and each entry of the @FieldMap becomes its own field.
 */
package velbedex.bc.rgw;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

interface BroadcasterRgwService {

    /**
     * The leading slash makes each path resolve from the host root, so any path segment in the
     * base URL is dropped from these requests.
     */
    @FormUrlEncoded
    @POST("/json.php/Broadcaster.getServer")
    Call<GetServerResponse> getServer(@FieldMap Map<String, String> baseFields,
            @Field("sessionId") String sessionId,
            @Field("channelCode") long channelId,
            @Field("failedServer") String failedServer);

    /**
     * The channel goes out under the key channelId here, while getServer sends its channel as
     * channelCode.
     */
    @FormUrlEncoded
    @POST("/json.php/Broadcaster.setBroadcastTitle")
    Call<RgwResponse> setBroadcastTitle(@FieldMap Map<String, String> baseFields,
            @Field("sessionId") String sessionId,
            @Field("channelId") long channelId,
            @Field("title") String title);

    /**
     * The boxed Long lets videoId be null, and Retrofit then leaves it out of the form; the tags
     * list goes out as repeated tags[] entries.
     */
    @FormUrlEncoded
    @POST("/json.php/Video.updateByUser")
    Call<RgwResponse> updateByUser(@FieldMap Map<String, String> baseFields,
            @Field("sessionId") String sessionId,
            @Field("userName") String userName,
            @Field("videoId") Long videoId,
            @Field("videoFileName") String videoFileName,
            @Field("title") String title,
            @Field("description") String description,
            @Field("isPrivate") boolean isPrivate,
            @Field("tags[]") List<String> tags);

    @FormUrlEncoded
    @POST("/json.php/Video.getMainInfo")
    Call<MainInfoResponse> getMainInfo(@Field("sessionId") String sessionId,
            @Field("userName") String userName,
            @Field("fileName") String fileName);
}
