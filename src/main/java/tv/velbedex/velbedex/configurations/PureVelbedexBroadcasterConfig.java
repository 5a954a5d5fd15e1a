/*
 * Default BroadcasterConfig with no logo and no pre-broadcast share fragment. GPS sending depends
 * on the language of the device's default locale, read on every call, and HD broadcasting follows
 * whatever HWDep.isNewApiHdSupported() reports.
 */
package tv.velbedex.velbedex.configurations;

import android.support.v4.app.Fragment;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.loginmodule.Room;

public class PureVelbedexBroadcasterConfig implements BroadcasterConfig {
    private static final Logger logger = LoggerFactory.getLogger(PureVelbedexBroadcasterConfig.class);

    //TOP
    @Override
    public Optional<Integer> getLogoResId(Room channel, boolean broadcasting) {
        return Optional.absent();
    }

    // SHARE
    @Override
    public boolean hasPreBroadcastShareFragment(Room channel) {
        return false;
    }

    @Override
    public Fragment getPreBroadcastShareFragment(Room channel, long startTimestampSec, String videoDescription) {
        return null;
    }

    // locations
    protected final Set<String> GPS_RESTRICTED_LOCALES = Sets.newHashSet(Locale.KOREA.getLanguage());
    @Override
    public boolean gpsSendEnabled() {
        boolean enabled = !GPS_RESTRICTED_LOCALES.contains(Locale.getDefault().getLanguage());
        logger.debug("gpsSendEnabled: {}", enabled);
        return enabled;
    }

    @Override
    public boolean isHDBroadcastPossible() {
        return HWDep.isNewApiHdSupported();
    }

}
