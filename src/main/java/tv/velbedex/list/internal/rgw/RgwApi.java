/*
 * Declares the RGW endpoints as Retrofit form-encoded POST calls, each sending paging fields plus
 * endpoint-specific ones; RgwClient builds the implementation and fills the extra parameter maps.
 */
package tv.velbedex.list.internal.rgw;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import tv.velbedex.list.internal.data.FollowedChannelsResponse;
import tv.velbedex.list.internal.data.FollowedUpcomingResponse;
import tv.velbedex.list.internal.data.SearchBroadcastResponse;
import tv.velbedex.list.internal.data.SearchMediaResponse;
import tv.velbedex.list.internal.data.SearchRecordedResponse;

public interface RgwApi
{
    @FormUrlEncoded
    @POST("json.php/Velbedex.searchBroadcast")
    Call<SearchBroadcastResponse> searchBroadcast(
            @Field("page") int page,
            @Field("limit") int limit,
            @Field("category") String category,
            @Field("tag") String location,
            @FieldMap Map<String, Object> parametersMap
    );

    @FormUrlEncoded
    @POST("json.php/Velbedex.searchRecorded")
    Call<SearchRecordedResponse> searchRecorded(
            @Field("page") int page,
            @Field("limit") int limit,
            @Field("category") String category,
            @Field("tag") String location,
            @FieldMap Map<String, Object> parametersMap
    );

    @FormUrlEncoded
    @POST("json.php/Velbedex.searchMedia")
    Call<SearchMediaResponse> searchMedia(
            @Field("page") int page,
            @Field("limit") int limit,
            @Field("category") String category,
            @Field("tag") String location,
            @FieldMap Map<String, Object> parametersMap
    );


    /**
     * These paths start with a slash, so Retrofit resolves them from the host root instead of
     * appending them to the base URL's path as with the search paths above; page and limit are
     * long here.
     */
    @FormUrlEncoded
    @POST("/json.php/Velbedex.listFollowedChannels")
    Call<FollowedChannelsResponse> listFollowedChannels(
            @Field("page") long page,
            @Field("limit") long limit,
            @Field("sessionId") String sessionId,
            @Field("userName") String userName,
            @FieldMap Map<String, Object> parametersMap
    );

    /**
     * The only endpoint without a parameter map.
     */
    @FormUrlEncoded
    @POST("/json.php/Velbedex.listFollowedUpcoming")
    Call<FollowedUpcomingResponse> listFollowedUpcoming(
            @Field("page") long page,
            @Field("limit") long limit,
            @Field("sessionId") String sessionId,
            @Field("userName") String userName
    );
}
