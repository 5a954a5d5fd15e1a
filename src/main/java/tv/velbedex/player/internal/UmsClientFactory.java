/*
 * Builds a UMS client for the given content, reporting to the listener.
 */
package tv.velbedex.player.internal;

import tv.velbedex.ums.UmsClient;
import tv.velbedex.ums.api.ContentDescriptor;

public interface UmsClientFactory {
    UmsClient create(ContentDescriptor contentDescriptor, UmsClient.UmsClientListener listener);
}
