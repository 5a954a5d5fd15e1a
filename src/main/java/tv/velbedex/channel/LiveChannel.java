/*
 * Live entry in which one value serves as both the item id and the channel id, plus a viewer count
 * and an online flag. Equality is inherited from Channel, so two live entries for the same channel
 * are equal.
 */
package tv.velbedex.channel;

public class LiveChannel extends Channel {
    public final int viewerNumber;
    public final boolean channelIsOnline;

    public LiveChannel(final Long id,
            final String channelTitle,
            final String title,
            final String thumbnailUrl,
            final boolean isFollowed,
            final int viewerNumber,
            final String description,
            final long date,
            final boolean channelIsOnline) {

        // id fills both the long id and the Long channelId; a null id fails with
        // NullPointerException when it is unboxed for the first.
        super(ChannelType.LIVE, id, id, channelTitle, title, description, thumbnailUrl, date, isFollowed);

        this.viewerNumber = viewerNumber;
        this.channelIsOnline = channelIsOnline;
    }
}
