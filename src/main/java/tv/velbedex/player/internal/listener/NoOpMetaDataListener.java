/*
 * Implements MetaDataListener with empty bodies, so metadata, chat and social stream data, and the
 * notice that this stream is disabled are all ignored.
 */
package tv.velbedex.player.internal.listener;

import tv.velbedex.player.api.ChatAndSocialStreamData;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.player.api.MetaDataListener;

public class NoOpMetaDataListener implements MetaDataListener
{
    @Override
    public void onMetaData(final MetaData data)
    {
        // no-op
    }

    @Override
    public void onChatAndSocialStreamData(final ChatAndSocialStreamData data)
    {
        // no-op
    }

    @Override
    public void onChatAndSocialStreamDisabled()
    {
        // no-op
    }
}
