/*
 * Recorded entry with a viewer count, whose equality adds the item id to Channel's channelId and
 * type, so separate recordings from one channel differ.
 */
package tv.velbedex.channel;

public class RecordedChannel extends Channel {
    public final int viewerNumber;

    public RecordedChannel(final Long channelId, final String channelTitle, final long id, final String title, final String thumbnailUrl, final boolean isFollowed, final int viewerNumber,
            final String description, final long date) {
        super(ChannelType.RECORDED, id, channelId, channelTitle, title, description, thumbnailUrl, date, isFollowed);
        this.viewerNumber = viewerNumber;
    }

    @Override
    public int hashCode() {
        final int prime = 47;
        int result = super.hashCode();
        // The cast keeps only the low 32 bits of id, so ids that differ only above bit 31 hash
        // alike, though equals still tells them apart.
        result = prime * result + (int) id;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final RecordedChannel other = (RecordedChannel) obj;
        if (id != other.id) {
            return false;
        }
        return true;
    }
}
