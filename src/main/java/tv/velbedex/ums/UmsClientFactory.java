/*
 * Creates a UmsClient for one piece of content from a host builder, a config and an initial
 * listener.
 */
package tv.velbedex.ums;

import tv.velbedex.content.ContentDescriptor;

public interface UmsClientFactory {
    public UmsClient create(
            final ContentDescriptor contentDescriptor,
            final UmsHostBuilder hostBuilder,
            final UmsConfig config,
            final UmsClient.UmsClientListener listener
    );
}
