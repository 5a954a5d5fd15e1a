/*
 * Declares the main API's GET endpoints as Retrofit calls that are not yet executed.
 * VelbedexApiClient's Gson settings convert the responses. Annotated paths are relative and append
 * to the client's base URL, while the two Paginate methods take their whole URL as an argument.
 */
package tv.velbedex.api;

import javax.annotation.Nullable;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import tv.velbedex.api.data.ChannelHolder;
import tv.velbedex.api.data.Components;
import tv.velbedex.api.data.DescriptionLinksHolder;
import tv.velbedex.api.data.HashHolder;
import tv.velbedex.api.data.OtherChannelsHolder;
import tv.velbedex.api.data.UpcomingEventPager;
import tv.velbedex.api.data.VideoHolder;
import tv.velbedex.api.data.VideoPager;
import tv.velbedex.api.data.design.DesignHolder;

public interface VelbedexApiService {

    @GET("channels/{channelId}.json")
    Call<ChannelHolder> getChannelDetails(@Path("channelId") long channelId, @Nullable @Query("encoding") String encoding);

    @GET("channels/{channelId}/design/ui.json")
    Call<DesignHolder> getUiDesignOfChannel(@Path("channelId") long channelId);

    @GET("channels/{channelId}/upcoming-events.json")
    Call<UpcomingEventPager> getUpcomingEventsOfChannel(@Path("channelId") long channelId, @Query("pagesize") long pagesize, @Query("page") long page);

    @GET("videos/{videoId}.json")
    Call<VideoHolder> getVideoDetails(@Path("videoId") long videoId);

    @GET("channels/{channelId}/videos.json")
    Call<VideoPager> getVideosOfChannel(@Path("channelId") long channelId, @Query("pagesize") long pagesize, @Query("page") long page, @Query("media_format") String mediaFormat);

    @GET("channels/{channelId}/links.json")
    Call<DescriptionLinksHolder> getDescriptionLinks(@Path("channelId") long channelId);

    @GET("channels/{channelId}/other-channels.json")
    Call<OtherChannelsHolder> getOtherChannels(@Path("channelId") long channelId, @Query("media_format") String mediaFormat);

    @GET
    Call<VideoPager> getVideosOfChannelPaginate(@Url String url);

    @GET
    Call<UpcomingEventPager> getUpcomingEventsOfChannelPaginate(@Url String url);

    /**
     * channelId is a String here and is inserted into the path URL-encoded; rpin and session_id go
     * in the query string.
     */
    @GET("channels/{channelId}/hashlock.json")
    Call<HashHolder> hashForUser(@Path("channelId") String channelId, @Query("rpin") String rpin, @Query("session_id") String sessionId);

    @GET("channels/{channelId}/components.json")
    Call<Components> components(@Path("channelId") String channelId);
}
