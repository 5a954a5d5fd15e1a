/*
 * Derives channel info from the content-info property. Content of channel type already carries its
 * Channel and is published directly. Any other content triggers a lookup through
 * ChannelInfoLoader, using the channel link of its video. Content errors become channel errors,
 * and the property also serves as the loader's listener, so loaded channels and load errors are
 * published the same way.
 */
package tv.velbedex.objects.data.property;

import quince.Either;
import quince.Success;
import quince.property.Property;
import quince.property.impl.DependentProperty;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.media.MediaType;
import tv.velbedex.list.api.data.Content;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.objects.data.message.ChannelInfo;
import tv.velbedex.objects.data.message.ContentInfo;

public class ChannelInfoProperty extends DependentProperty<Either<ChannelInfo.Error, ChannelInfo>, Either<ContentInfo.Error, ContentInfo>> implements ChannelInfoLoader.ChannelInfoListener {
    private final ChannelInfoLoader loader;

    public ChannelInfoProperty(Property<Either<ContentInfo.Error, ContentInfo>> contentInfoProperty, VelbedexApiService api) {
        super(contentInfoProperty);
        this.loader = new ChannelInfoLoader(api, this);
    }

    @Override
    protected void onDependencySet(Either<ContentInfo.Error, ContentInfo> contentInfo) {
        if (contentInfo.isSuccess()) {
            handleContentInfoSuccess(contentInfo.getSuccess().content);
        } else {
            handleContentInfoError(contentInfo.getError());
        }
    }

    private void handleContentInfoSuccess(Content content) {
        if (content.type == MediaType.channel) {
            setSuccess(content.channel);
        } else {
            assert content.video != null;
            // The video's links map must hold a channel entry whose id parses as a long; otherwise
            // get or parseLong throws here.
            long contentId = Long.parseLong(content.video.links.get("channel").id);
            loader.getChannelInfo(contentId);
        }
    }

    private void handleContentInfoError(ContentInfo.Error error) {
        // HTTP failures keep their response, so the status code survives the conversion; otherwise
        // the exception is carried over.
        if (error.response != null) {
            setError(new ChannelInfo.Error(error.response));
        } else {
            setError(new ChannelInfo.Error(error.exception));
        }
    }

    @Override public void onChannelInfoReady(Channel channel) {
        setSuccess(channel);
    }

    @Override public void onChannelInfoError(ChannelInfo.Error error) {
        setError(error);
    }

    private void setSuccess(Channel channel) {
        set(Success.create(new ChannelInfo(channel)));
    }

    private void setError(ChannelInfo.Error error) {
        set(quince.Error.create(error));
    }
}
