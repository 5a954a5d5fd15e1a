/*
 * Makes a new UmsClient on every create call, forwarding the caller's host builder, config,
 * content descriptor and listener along with the user agent fixed at construction.
 */
package tv.velbedex.player.internal;

import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.ums.UmsClient;
import tv.velbedex.ums.UmsClientFactory;
import tv.velbedex.ums.UmsConfig;
import tv.velbedex.ums.UmsHostBuilder;

public class SimpleUmsClientFactory implements UmsClientFactory {
    private final String userAgent;

    public SimpleUmsClientFactory(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public UmsClient create(ContentDescriptor contentDescriptor, UmsHostBuilder umsHostBuilder, UmsConfig umsConfig, UmsClient.UmsClientListener listener) {
        // UmsClient takes its arguments in a different order than create receives them, so they
        // are rearranged here.
        return new UmsClient(umsHostBuilder, umsConfig, contentDescriptor, userAgent, listener);
    }
}
