/*
 * Loads the content named by a ContentDescriptor and publishes an Either of ContentInfo or error.
 * LIVE content goes through the channel loader and anything else through the video loader. A load
 * starts in the constructor, on each reload, and each time the password dependency delivers a
 * value. The new password is stored before loading, so it is attached to results that arrive
 * afterwards. Channel errors are converted to content errors, keeping the HTTP response when
 * present and otherwise the exception.
 */
package tv.velbedex.objects.data.property;

import quince.Either;
import quince.Optional;
import quince.Preconditions;
import quince.Success;
import quince.property.impl.DependentProperty;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.Video;
import tv.velbedex.content.Content;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.contentlist.Reloadable;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.objects.data.message.ChannelInfo;
import tv.velbedex.objects.data.message.ContentInfo;

public class ContentInfoProperty extends DependentProperty<Either<ContentInfo.Error, ContentInfo>, Optional<String>> implements Reloadable, ChannelInfoLoader.ChannelInfoListener, VideoInfoLoader.VideoInfoListener {
    private final ContentDescriptor content;
    private final ChannelInfoLoader channelInfoLoader;
    private final VideoInfoLoader videoInfoLoader;
    /**
     * Last password from the password property, or null. It is copied into each ContentInfo when a
     * result is set, not when the request starts.
     */
    private String password;

    public ContentInfoProperty(ContentDescriptor content, PasswordProperty passwordProperty, VelbedexApiService api) {
        super(passwordProperty);
        this.content = Preconditions.checkNotNull(content);
        this.channelInfoLoader = new ChannelInfoLoader(api, this);
        this.videoInfoLoader = new VideoInfoLoader(api, this);
        // The first load begins before any password is stored. A result from it carries whatever
        // password is held at the moment it completes.
        getContentInfo();
    }

    @Override public void reload() {
        getContentInfo();
    }

    @Override
    protected void onDependencySet(Optional<String> password) {
        this.password = password.orNull();
        if(content != null){
            getContentInfo();
        }
    }

    private void getContentInfo() {
        if (content.contentType == ContentType.LIVE) {
            channelInfoLoader.getChannelInfo(content.contentId);
        } else {
            videoInfoLoader.getVideoInfo(content.contentId);
        }
    }

    @Override public void onChannelInfoReady(Channel channel) {
        setSuccess(new Content(channel));
    }

    @Override public void onChannelInfoError(ChannelInfo.Error error) {
        if (error.response != null) {
            setError(new ContentInfo.Error(error.response));
        } else {
            setError(new ContentInfo.Error(error.exception));
        }
    }

    @Override public void onVideoInfoReady(Video video) {
        setSuccess(new Content(video));
    }

    @Override public void onContentInfoError(ContentInfo.Error error) {
        setError(error);
    }

    private void setSuccess(Content content) {
        set(Success.create(new ContentInfo(content, password)));
    }

    private void setError(ContentInfo.Error error) {
        set(quince.Error.create(error));
    }
}
