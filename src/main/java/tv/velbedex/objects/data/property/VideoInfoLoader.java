/*
 * Fetches a video's details by id and reports the outcome to one listener: the video from a
 * successful response, or a content-info error built from either the failed response or the thrown
 * error.
 */
package tv.velbedex.objects.data.property;

import quince.Preconditions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.Video;
import tv.velbedex.api.data.VideoHolder;
import tv.velbedex.objects.data.message.ContentInfo;

class VideoInfoLoader {
    interface VideoInfoListener {
        void onVideoInfoReady(Video video);
        void onContentInfoError(ContentInfo.Error error);
    }

    private final VelbedexApiService api;
    final VideoInfoListener listener;

    VideoInfoLoader(VelbedexApiService api, VideoInfoListener listener) {
        this.api = Preconditions.checkNotNull(api);
        this.listener = Preconditions.checkNotNull(listener);
    }

    /**
     * Each call enqueues an independent request with no cancellation or staleness check, so
     * overlapping calls can report in any order and all of them reach the listener.
     */
    void getVideoInfo(long vid) {
        api.getVideoDetails(vid).enqueue(new Callback<VideoHolder>() {
            @Override
            public void onResponse(Call<VideoHolder> call, Response<VideoHolder> response) {
                if (response.isSuccessful()) {
                    Video video = response.body().video;
                    listener.onVideoInfoReady(video);
                } else {
                    listener.onContentInfoError(new ContentInfo.Error(response));
                }
            }

            @Override
            public void onFailure(Call<VideoHolder> call, Throwable t) {
                listener.onContentInfoError(new ContentInfo.Error(t));
            }
        });
    }
}
