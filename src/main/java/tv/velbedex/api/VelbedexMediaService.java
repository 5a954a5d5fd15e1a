/*
 * Retrofit interface that fetches pages of compact channel-type media items. getChannelsOfUser
 * builds the first request from a user id, page size, page number and format string.
 * getChannelsOfUserPaginate requests a full next-page URL as given, and @Url replaces the
 * annotated path.
 */
package tv.velbedex.api;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

import tv.velbedex.api.data.media.MediaItemPager;

public interface VelbedexMediaService {

    @GET("media.json?filter[type]=channel&detail_level=compact")
    Call<MediaItemPager> getChannelsOfUser(
            @Query("filter[user_id]") long userId,
            @Query("pagesize") long pageSize,
            @Query("p") long page,
            @Query("media_format") String formats
    );

    @GET
    Call<MediaItemPager> getChannelsOfUserPaginate(
            @Url String nextPageUrl
    );
}
