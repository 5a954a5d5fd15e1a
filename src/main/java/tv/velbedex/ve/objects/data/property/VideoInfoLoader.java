/*
 * Fetches the details of one video asynchronously and reports the outcome to a listener given at
 * construction. Each getVideoInfo call enqueues one request. The listener gets onVideoInfoReady
 * with the video on a successful response, or onContentInfoError for an HTTP error response or a
 * network failure.
 */
package tv.velbedex.ve.objects.data.property;

import quince.Preconditions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.Video;
import tv.velbedex.api.data.VideoHolder;
import tv.velbedex.ve.objects.data.message.ContentInfo;

class VideoInfoLoader {

    private final VelbedexApiService api;
    final VideoInfoListener listener;

    VideoInfoLoader(VelbedexApiService api, VideoInfoListener listener) {
        // Both dependencies are checked for null up front, so the callbacks can use them without
        // further checks.
        this.api = Preconditions.checkNotNull(api);
        this.listener = Preconditions.checkNotNull(listener);
    }

    void getVideoInfo(long videoId) {
        api.getVideoDetails(videoId).enqueue(new Callback<VideoHolder>() {

            @Override
            public void onResponse(Call<VideoHolder> call, Response<VideoHolder> response) {
                // Only 2xx responses count as success; any other status wraps the response in a
                // ContentInfo.Error.
                if (response.isSuccessful()) {
                    // VideoInfo is ready
                    final Video video = response.body().video;
                    listener.onVideoInfoReady(video);

                } else {
                    // failure
                    listener.onContentInfoError(new ContentInfo.Error(response));
                }
            }

            @Override
            public void onFailure(Call<VideoHolder> call, Throwable t) {
                listener.onContentInfoError(new ContentInfo.Error(t));
            }
        });
    }

    interface VideoInfoListener {

        void onVideoInfoReady(Video video);

        void onContentInfoError(ContentInfo.Error error);

    }

}
