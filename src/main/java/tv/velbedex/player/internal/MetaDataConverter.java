/*
 * Turns an inbound UMS meta message into the public MetaData value, choosing the date source by
 * the content type fixed when the converter is built. Absent optional fields become null, and a
 * missing ad-free flag becomes false.
 */
package tv.velbedex.player.internal;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

import quince.Function;
import quince.Optional;
import quince.Verify;

import tv.velbedex.player.api.MetaData;
import tv.velbedex.ums.InboundUmsMessage;
import tv.velbedex.ums.api.ContentType;

class MetaDataConverter implements Function<InboundUmsMessage.Meta, MetaData> {
    private final ContentType contentType;

    public MetaDataConverter(ContentType contentType) {
        this.contentType = contentType;
    }

    @Override
    public MetaData apply(@Nullable InboundUmsMessage.Meta meta) {
        // A null meta stops here at the verification check instead of failing later on a field
        // access.
        final InboundUmsMessage.Meta verifiedMeta = Verify.verifyNotNull(meta);
        final Optional<DateTime> date;
        switch (contentType) {
            case LIVE:
                date = verifiedMeta.wentOnlineInUnixTs.transform(new Function<Long, DateTime>() {
                    @Override
                    @Nullable
                    public DateTime apply(@Nullable Long unixTs) {
                        // The online timestamp is in seconds and DateTime takes milliseconds, so
                        // 60 becomes 60000 ms.
                        return unixTs != null ? new DateTime(TimeUnit.SECONDS.toMillis(unixTs)) : null;
                    }
                });
                break;
            case RECORDED:
                date = verifiedMeta.recordedInfo.transform(new Function<InboundUmsMessage.Meta.RecordedInfo, DateTime>() {
                    @Override
                    @Nullable
                    public DateTime apply(@Nullable InboundUmsMessage.Meta.RecordedInfo recordedInfo) {
                        // Recorded content carries its own date, which is used unchanged.
                        return recordedInfo != null ? recordedInfo.date : null;
                    }
                });
                break;
            // Only LIVE and RECORDED have a date source; any other content type throws, naming the
            // type.
            default:
                throw new IllegalStateException(String.format(Locale.US, "ContentType: %s is not supported", contentType.name()));
        }

        // Every other field passes through as it came; only the date depends on the content type.
        return new MetaData(verifiedMeta.title.orNull(),
                verifiedMeta.streamId.orNull(),
                verifiedMeta.tagline.orNull(),
                verifiedMeta.userName.orNull(),
                verifiedMeta.url.orNull(),
                verifiedMeta.mainCategoryId.orNull(),
                verifiedMeta.mainCategoryName.orNull(),
                verifiedMeta.subCategoryId.orNull(),
                verifiedMeta.subCategoryName.orNull(),
                verifiedMeta.countryCode.orNull(),
                date.orNull(),
                verifiedMeta.adFree.or(false)
        );
    }
}
