/*
 * Switches that shape the viewer application: branded behaviour, a welcome screen, share fragments
 * and logos for recorded channels, and whether ads, the adapTV ad source, premium membership and
 * an upcoming-featured start screen are on.
 */
package tv.velbedex.velbedex.configurations;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.common.base.Optional;

import tv.velbedex.library.player.data.OwnRecordedChannel;

/**
 * A configuration for the application.
 */
public interface AppConfig {

    //BUSINESS
    boolean isVerizonSpecific();
    void displayWelcomeScreen(Context context, int... errorCodes);

    //SHARE
    boolean hasVideosShareFragment(OwnRecordedChannel channel);
    Fragment getVideosShareFragment(OwnRecordedChannel channel);

    //LOGO
    Optional<Integer> getLogoResId(OwnRecordedChannel channel);

    //Localizations
    boolean adsEnabled();
    boolean adapTVEnabled();
    boolean premiumMembershipEnabled();
    boolean startWithUpcomingFeaturedActivity();

}
