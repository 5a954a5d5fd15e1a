/*
 * Entry for a scheduled event. The constructor's id argument becomes channelId, and eventId
 * becomes the item id. Equality needs the same channelId, type, event id and
 * featuredChannelImageUrl, with two null URLs counting as equal.
 */
package tv.velbedex.channel;

public class UpcomingChannel extends Channel {

    public final String featuredChannelImageUrl;

    public UpcomingChannel(final Long id, final String channelTitle, final String thumbnailUrl, final String featuredChannelImageUrl, final String description, final long eventId,
            final long date, final String title, final boolean isFollowed) {
        // The argument order differs from the superclass: eventId goes into id and id goes into
        // channelId.
        super(ChannelType.UPCOMING, eventId, id, channelTitle, title, description, thumbnailUrl, date, isFollowed);
        this.featuredChannelImageUrl = featuredChannelImageUrl;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) {
            return false;
        }

        final UpcomingChannel that = (UpcomingChannel) o;

        if (id != that.id) return false;
        if (featuredChannelImageUrl != null) {
            if (!featuredChannelImageUrl.equals(that.featuredChannelImageUrl)) {
                return false;
            }
        } else if (that.featuredChannelImageUrl != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Computes ((super * 31) + urlHash) * 31 + the folded id.
        int result = super.hashCode() * 31;
        result = result + (featuredChannelImageUrl != null ? featuredChannelImageUrl.hashCode() : 0);
        // Folds all 64 bits; for id = 2^32 + 1 the fold is (2^32 + 1) ^ 1 = 2^32, which casts to
        // 0.
        result = 31 * result + (int) (id ^ (id >>> 32));
        return result;
    }
}
