/*
 * Loads the content named by a descriptor and publishes an Either of error or ContentInfo. Live
 * content goes through the channel loader and everything else through the video loader. It fetches
 * once at construction, again on reload, and again whenever the password property changes, keeping
 * the latest password so each success carries it. Loader callbacks arrive through the listener
 * interfaces this class implements and are mapped onto the same success or error value.
 */
package tv.velbedex.ve.objects.data.property;

import quince.Either;
import quince.Optional;
import quince.Preconditions;
import quince.Success;
import quince.property.impl.DependentProperty;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.Video;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ums.api.ContentType;
import tv.velbedex.ve.content.Content;
import tv.velbedex.ve.contentlist.Reloadable;
import tv.velbedex.ve.objects.data.message.ChannelInfo;
import tv.velbedex.ve.objects.data.message.ContentInfo;

public class ContentInfoProperty
        extends DependentProperty<Either<ContentInfo.Error, ContentInfo>, Optional<String>>
        implements Reloadable, ChannelInfoLoader.ChannelInfoListener, VideoInfoLoader.VideoInfoListener {

    private final ContentDescriptor content;
    private final ChannelInfoLoader channelInfoLoader;
    private final VideoInfoLoader videoInfoLoader;
    /**
     * Latest password from the dependency, or null when absent. It is read when a result is
     * published, not when the request is sent.
     */
    private String password;

    public ContentInfoProperty(ContentDescriptor content,
                               PasswordProperty passwordProperty,
                               VelbedexApiService api) {
        super(passwordProperty);
        this.content = Preconditions.checkNotNull(content);
        this.channelInfoLoader = new ChannelInfoLoader(api, this);
        this.videoInfoLoader = new VideoInfoLoader(api, this);

        getContentInfo();
    }

    @Override
    public void reload() {
        getContentInfo();
    }

    @Override
    protected void onDependencySet(Optional<String> password) {
        this.password = password.orNull();
        // content is assigned only after super returns, so a value delivered during super sees
        // null here; the constructor's own fetch then covers that case.
        if (content != null) {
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

    @Override
    public void onChannelInfoReady(Channel channel) {
        setSuccess(new Content(channel));
    }

    @Override
    public void onChannelInfoError(ChannelInfo.Error error) {
        // Re-wraps the channel error, keeping its response or otherwise its exception, so the HTTP
        // status survives for ContentQueryInfoProperty to classify.
        if (error.response != null) {
            setError(new ContentInfo.Error(error.response));
        } else {
            setError(new ContentInfo.Error(error.exception));
        }
    }

    @Override
    public void onVideoInfoReady(Video video) {
        setSuccess(new Content(video));
    }

    @Override
    public void onContentInfoError(ContentInfo.Error error) {
        setError(error);
    }

    private void setSuccess(Content content) {
        set(Success.<ContentInfo.Error, ContentInfo>create(new ContentInfo(content, password)));
    }

    private void setError(ContentInfo.Error error) {
        set(quince.Error.<ContentInfo.Error, ContentInfo>create(error));
    }
}
