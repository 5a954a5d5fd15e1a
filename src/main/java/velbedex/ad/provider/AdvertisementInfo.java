/*
 * Immutable pairing of the requested content with the adverts response it produced, and the
 * constructor rejects a null for either. Error is an empty marker used as the failure side of the
 * Either.
 */
package velbedex.ad.provider;

import quince.Preconditions;

import tv.velbedex.content.ContentDescriptor;

import velbedex.ad.rgw.AdvertsResponse;

class AdvertisementInfo {
    static public class Error { }

    final ContentDescriptor content;
    final AdvertsResponse adverts;

    AdvertisementInfo(ContentDescriptor content, AdvertsResponse adverts) {
        this.content = Preconditions.checkNotNull(content);
        this.adverts = Preconditions.checkNotNull(adverts);
    }

}
