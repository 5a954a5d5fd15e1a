/*
 * Builds a UMS host name from a random group number, the cluster and the base host, adding the
 * content id and type when a content descriptor is set. Setters chain, and a null or empty base
 * host or cluster falls back to its default.
 */
package tv.velbedex.ums;

import java.util.Locale;

import javax.annotation.Nullable;

import quince.MoreObjects;
import quince.Strings;

import tv.velbedex.content.ContentDescriptor;

public class UmsHostBuilder {

    private String umsBaseHost = "ums.service.example";
    private String umsCluster = "live";

    @Nullable
    private ContentDescriptor contentDescriptor = null;

    public UmsHostBuilder setUmsBaseHost(@Nullable String umsBaseHost) {
        this.umsBaseHost = MoreObjects.firstNonNull(Strings.emptyToNull(umsBaseHost), "ums.service.example");
        return this;
    }

    public UmsHostBuilder setUmsCluster(@Nullable String umsCluster) {
        this.umsCluster = MoreObjects.firstNonNull(Strings.emptyToNull(umsCluster), "live");
        return this;
    }

    public UmsHostBuilder setContentDescriptor(@Nullable ContentDescriptor contentDescriptor) {
        this.contentDescriptor = contentDescriptor;
        return this;
    }

    /**
     * A new random group is drawn on each call, so repeated calls can return different hosts. With
     * group 7, LIVE content id 42 and the defaults, the result is
     * "r7-1-42-channel-live.ums.service.example". Without a descriptor it is
     * "r7-1-live.ums.service.example". Locale.US keeps the digits ASCII.
     */
    public String buildUmsHost() {
        final long umsRandomGroup = Ums.randomForDomain();
        final String umsPattern;
        if (contentDescriptor != null) {
            final String contentType;
            switch (contentDescriptor.contentType) {
                case LIVE:
                    contentType = "channel";
                    break;

                case RECORDED:
                    contentType = "recorded";
                    break;

                default:
                    // Any content type other than LIVE or RECORDED fails here rather than building
                    // a host.
                    throw new IllegalStateException("Unknown ContentType: " + contentDescriptor.contentType.name());
            }
            umsPattern = "r%d-1-%d-%s-%s.%s";
            return String.format(Locale.US, umsPattern, umsRandomGroup, contentDescriptor.contentId, contentType, umsCluster, umsBaseHost);

        } else {
            umsPattern = "r%d-1-%s.%s";
            return String.format(Locale.US, umsPattern, umsRandomGroup, umsCluster, umsBaseHost);
        }
    }
}
