package tv.velbedex.objects.playerfragment.playerliblistener;

import tv.velbedex.objects.data.property.MetaDataProperty;
import tv.velbedex.player.api.ChatAndSocialStreamData;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.player.api.MetaDataListener;

/**
 * Publishes the player's metadata to the session's MetaDataProperty. Chat and social stream
 * settings come from the content's components (ChatSettingsProperty, SocialStreamSettingsProperty),
 * so the player's chat data is not used here.
 */
public class MetaDataListenerImpl implements MetaDataListener {

    private final MetaDataProperty metaDataProperty;

    public MetaDataListenerImpl(final MetaDataProperty metaDataProperty) {
        this.metaDataProperty = metaDataProperty;
    }

    @Override
    public void onMetaData(final MetaData metaData) {
        metaDataProperty.set(metaData);
    }

    @Override
    public void onChatAndSocialStreamData(final ChatAndSocialStreamData chatAndSocialStreamData) {
    }

    @Override
    public void onChatAndSocialStreamDisabled() {
    }
}
