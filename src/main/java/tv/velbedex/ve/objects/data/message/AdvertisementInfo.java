/*
 * Pairs a content descriptor with the adverts response fetched for it. The nested Error carries
 * the same descriptor alongside either a throwable or an HTTP response. Both forms reject a null
 * descriptor, and success also rejects null adverts, so consumers can read these fields without
 * null checks.
 */
package tv.velbedex.ve.objects.data.message;

import quince.Preconditions;

import retrofit2.Response;

import tv.velbedex.ums.api.ContentDescriptor;
import tv.velbedex.ve.remoteservice.data.AdvertsResponse;

public class AdvertisementInfo {

    public static class Error extends BaseError {

        public final ContentDescriptor content;

        public Error(ContentDescriptor content, Throwable exception) {
            super(exception);
            this.content = Preconditions.checkNotNull(content);
        }

        public Error(ContentDescriptor content, Response response) {
            super(response);
            this.content = Preconditions.checkNotNull(content);
        }
    }

    public final ContentDescriptor content;
    public final AdvertsResponse adverts;


    public AdvertisementInfo(ContentDescriptor content, AdvertsResponse adverts) {
        this.content = Preconditions.checkNotNull(content);
        this.adverts = Preconditions.checkNotNull(adverts);
    }

}
