/*
 * Derives channel info from the content info property. A channel content is republished directly,
 * while a video content triggers a lookup of its owning channel through ChannelInfoLoader, whose
 * listener callbacks land back here. Content info errors are re-wrapped as channel info errors
 * with the same response or exception, so downstream observers see one Either type.
 */
package tv.velbedex.ve.objects.data.property;

import quince.Either;
import quince.Success;
import quince.property.Property;
import quince.property.impl.DependentProperty;

import tv.velbedex.api.VelbedexApiService;
import tv.velbedex.api.data.media.MediaType;
import tv.velbedex.list.api.data.Content;
import tv.velbedex.list.internal.data.Channel;
import tv.velbedex.ve.objects.data.message.ChannelInfo;
import tv.velbedex.ve.objects.data.message.ContentInfo;

public class ChannelInfoProperty
        extends DependentProperty<Either<ChannelInfo.Error, ChannelInfo>, Either<ContentInfo.Error, ContentInfo>>
        implements ChannelInfoLoader.ChannelInfoListener {

    private final ChannelInfoLoader loader;

    public ChannelInfoProperty(Property<Either<ContentInfo.Error, ContentInfo>> contentInfo,
                               VelbedexApiService api) {
        super(contentInfo);
        this.loader = new ChannelInfoLoader(api, this);
    }

    @Override
    protected void onDependencySet(Either<ContentInfo.Error, ContentInfo> value) {
        if (value.isSuccess()) {
            handleContentInfoSuccess(value.getSuccess().content);
        } else {
            handleContentInfoError(value.getError());
        }
    }

    private void handleContentInfoSuccess(Content content) {
        if (content.type == MediaType.channel) {
            setSuccess(content.channel);
        } else {
            assert content.video != null;
            // The owning channel is read from the video's links under the key channel, whose id is
            // a decimal string; for example, an id of "42" loads channel 42.
            long channelId = Long.parseLong(content.video.links.get("channel").id);
            loader.getChannelInfo(channelId);
        }
    }

    private void handleContentInfoError(ContentInfo.Error error) {
        // Wrap the ContentInfo error into a ChannelInfo error.
        if (error.response != null) {
            setError(new ChannelInfo.Error(error.response));
        } else {
            setError(new ChannelInfo.Error(error.exception));
        }
    }

    @Override
    public void onChannelInfoReady(Channel channel) {
        setSuccess(channel);
    }

    @Override
    public void onChannelInfoError(ChannelInfo.Error error) {
        setError(error);
    }

    private void setSuccess(Channel channel) {
        set(Success.<ChannelInfo.Error, ChannelInfo>create(new ChannelInfo(channel)));
    }

    private void setError(ChannelInfo.Error error) {
        set(quince.Error.<ChannelInfo.Error, ChannelInfo>create(error));
    }
}
