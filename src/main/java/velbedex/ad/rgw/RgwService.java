/*
 * Retrofit definition of the gateway's getAdverts endpoint, sent as a form-encoded POST. The base
 * fields map is merged with the named fields in the same form body. Any named field passed as null
 * is left out of the request.
 */
package velbedex.ad.rgw;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface RgwService {
    @FormUrlEncoded
    @POST("Viewer.getAdverts")
    Call<AdvertsResponse> getAdverts(@FieldMap Map<String, String> baseFields,
                                     @Field("mediaType") String mediaType,
                                     @Field("mediaId") String mediaId,
                                     @Field("adid") String rgwKey,
                                     @Field("opt_out") Integer optOut,
                                     @Field("device") String device,
                                     @Field("countryCode") String countrCode,
                                     @Field("highlightId") String highlightId);
}
