/*
 * Merges the latest metadata message with the latest broadcast start time into one MetaData value,
 * rebuilding it whenever either input changes. Each apply overload stores its own input, then
 * calls convert with both stored values, so the result always reflects the newest of each. Live
 * content takes its online time from the message or from the start time. Recorded content takes it
 * from the recording date. Both inputs are in seconds and the output is in milliseconds.
 */
package tv.velbedex.player.internal;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import quince.Function;
import quince.Optional;
import quince.Verify;

import tv.velbedex.content.ContentType;
import tv.velbedex.player.api.MetaData;
import tv.velbedex.ums.InboundUmsMessage;

public class MetaDataMergerConverter {

    private final ContentType contentType;
    /**
     * Set by the first start-time update and never cleared, so from then on live content ignores
     * the message's own online timestamp, even if the start time is absent.
     */
    private boolean useBcStartTimeModule;
    private Optional<Long> lastBcStartedAt = Optional.absent();
    /**
     * Starts with every field absent, so a start time that arrives before any message still yields
     * a MetaData whose fields are null and whose ad-free flag is false.
     */
    private InboundUmsMessage.Meta lastMeta = new InboundUmsMessage.Meta(
            Optional.absent(),
            Optional.absent(),
            Optional.absent(),
            Optional.absent(),
            Optional.absent(),
            Optional.absent(),
            Optional.absent(),
            Optional.absent(),
            Optional.absent(),
            Optional.absent(),
            Optional.absent(),
            Optional.absent(),
            Optional.absent(),
            Optional.absent());

    public MetaDataMergerConverter(ContentType contentType) {
        this.contentType = contentType;
    }

    @Nullable
    public MetaData apply(Optional<Long> bcStartedAt) {
        useBcStartTimeModule = true;
        lastBcStartedAt = bcStartedAt;
        return convert(lastMeta, lastBcStartedAt);
    }

    @Nullable
    public MetaData apply(InboundUmsMessage.Meta message) {
        // The message is checked before it replaces the stored one, so a rejected null leaves the
        // previous message in place.
        lastMeta = Verify.verifyNotNull(message);
        return convert(lastMeta, lastBcStartedAt);
    }

    private MetaData convert(InboundUmsMessage.Meta meta, Optional<Long> bcStartedAt) {
        final Optional<Long> wentOnlineInMillis;
        Verify.verifyNotNull(meta);
        switch (contentType) {

            case LIVE:
                // The chosen source is in seconds, so a start time of 1500 becomes 1500000
                // milliseconds, and an absent source stays absent.
                wentOnlineInMillis = (useBcStartTimeModule ? bcStartedAt : meta.wentOnlineInUnixTs)
                        .transform(new Function<Long, Long>() {
                            @Nullable
                            @Override
                            public Long apply(@Nullable Long seconds) {
                                return seconds != null ? TimeUnit.SECONDS.toMillis(seconds) : null;
                            }
                        });
                break;

            case RECORDED:
                wentOnlineInMillis = meta.recordedInfo.transform(new Function<InboundUmsMessage.Meta.RecordedInfo, Long>() {
                    @Nullable
                    @Override
                    public Long apply(@Nullable InboundUmsMessage.Meta.RecordedInfo recordedInfo) {
                        // A recording's date is used as its online time, converted from seconds to
                        // milliseconds the same way as for live content.
                        return recordedInfo != null ? TimeUnit.SECONDS.toMillis(recordedInfo.dateUtcTs) : null;
                    }
                });
                break;

            default:
                // Content types other than LIVE and RECORDED fail here on the first apply call,
                // not in the constructor.
                throw new IllegalStateException(String.format(Locale.US, "ContentType: %s is not supported", contentType.name()));
        }

        // Absent optional fields become null in the result, except the ad-free flag, which
        // defaults to false.
        return new MetaData(meta.title.orNull(),
                meta.tagline.orNull(),
                meta.userName.orNull(),
                meta.url.orNull(),
                wentOnlineInMillis.orNull(),
                meta.adFree.or(false));
    }

}
