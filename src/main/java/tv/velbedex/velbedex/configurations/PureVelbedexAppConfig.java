/*
 * Default AppConfig with no branded behaviour, no share fragment, no logo and premium membership
 * off. The ad and start-screen switches compare the language of the device's default locale with
 * fixed sets and read the locale on every call, so a locale change is picked up on the next call.
 */
package tv.velbedex.velbedex.configurations;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;

import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.library.player.data.OwnRecordedChannel;

public class PureVelbedexAppConfig implements AppConfig {
    private static final Logger logger = LoggerFactory.getLogger(PureVelbedexAppConfig.class);

    @Override
    public boolean isVerizonSpecific() {
        return false;
    }
    @Override
    public void displayWelcomeScreen(Context context, int... errorCode) {

    }

    //SHARE
    @Override
    public boolean hasVideosShareFragment(OwnRecordedChannel channel) {
        return false;
    }

    @Override
    public Fragment getVideosShareFragment(OwnRecordedChannel channel){
        // Pairs with hasVideosShareFragment returning false.
        return null;
    }

    //logo
    @Override
    public Optional<Integer> getLogoResId(OwnRecordedChannel channel) {
        return Optional.absent();
    }

    //Localizations
    protected final Set<String> ADS_RESTRICTED_LOCALES = Sets.newHashSet(Locale.JAPAN.getLanguage(), Locale.KOREAN.getLanguage());
    @Override
    public boolean adsEnabled() {
        boolean enabled = !ADS_RESTRICTED_LOCALES.contains(Locale.getDefault().getLanguage());
        logger.debug("adsEnabled: {}", enabled);
        return enabled;
    }

    protected static final boolean ADAPTV = true;
    /**
     * Empty, so adapTVEnabled returns true for every locale.
     */
    protected final Set<String> ADAPTV_ADS_RESTRICTED_LOCALES = Sets.newHashSet();
    @Override
    public boolean adapTVEnabled() {
        return !ADAPTV_ADS_RESTRICTED_LOCALES.contains(Locale.getDefault().getLanguage());
    }

    protected final Set<String> PREMIUM_MEMBERSHIP_RESTRICTED_LOCALES = Sets.newHashSet(Locale.JAPAN.getLanguage(), Locale.KOREAN.getLanguage());
    @Override
    public boolean premiumMembershipEnabled() {
        return false;
    }

    /**
     * Empty, so startWithUpcomingFeaturedActivity returns false for every locale.
     */
    protected final Set<String> UPCOMING_FEATURED_PRIORITY_LANGS = Sets.newHashSet();
    @Override
    public boolean startWithUpcomingFeaturedActivity() {
        return UPCOMING_FEATURED_PRIORITY_LANGS.contains(Locale.getDefault().getLanguage());
    }
}
