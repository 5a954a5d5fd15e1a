/*
 * Turns navigation requests into Intents, or into an Activity class for the no-network screen. On
 * each call it picks a phone or tablet screen from HWDep.getUserInterface. Player requests skip
 * that choice: both channels and content holders become a ContentDescriptor passed to
 * ViewingExperience.createIntent. Intents are built with the injected context, except the settings
 * screen, which uses the context the caller passes in. A user-interface value other than Phone or
 * Tablet makes the screen selectors throw IllegalStateException.
 */
package tv.velbedex.velbedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.EnumSet;

import javax.inject.Inject;
import javax.inject.Singleton;

import tv.velbedex.activity.ATTNoNetworkPhone;
import tv.velbedex.activity.ATTNoNetworkTablet;
import tv.velbedex.activity.TabletMyVideosActivity;
import tv.velbedex.android.client.HWDep;
import tv.velbedex.channel.Channel;
import tv.velbedex.channel.LiveChannel;
import tv.velbedex.channel.RecordedChannel;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;
import tv.velbedex.player.ContentHolder;
import tv.velbedex.velbedex.settings.SettingsActivityCompat;
import tv.velbedex.velbedex.settings.SettingsFragment;
import tv.velbedex.utils.Search;
import tv.velbedex.ve.ViewingExperience;

@Singleton
public class ActivityDispatchTable {

    private final Context context;

    @Inject
    public ActivityDispatchTable(Context context) {
        this.context = context;
    }

    public Intent selectBroadcastScreen() {
        return new Intent(context, PhoneVideoScreenStarter.class);
    }

    public Intent selectBrowseScreen() {
        Intent intent;
        // The interface is read on every call rather than cached, so each selector follows its
        // current value. A null value would make this switch throw NullPointerException before it
        // reaches default.
        switch (HWDep.getUserInterface()) {
            case Phone:
                intent = PhoneBrowseScreen.createIntent(context);
                break;
            case Tablet:
                intent = TabletBrowseScreen.createIntent(context);
                break;
            default:
                // unknownUserInterfaceError returns the exception rather than throwing it. The
                // throw here is what ends the method and lets the compiler see that intent is
                // always assigned.
                throw unknownUserInterfaceError();
        }
        return intent;
    }

    public Intent selectSearchScreen(String searchHint, EnumSet<Search.ContentToSearch> searchedContentTypes) {
        Intent intent;
        switch (HWDep.getUserInterface()) {
            case Phone:
                intent = PhoneSearchScreen.createIntent(context, searchHint, searchedContentTypes);
                break;
            case Tablet:
                intent = TabletSearchScreen.createIntent(context, searchHint, searchedContentTypes);
                break;
            default:
                throw unknownUserInterfaceError();
        }
        return intent;
    }

    public Intent selectPlayerScreen(Channel channel) {
            return selectNewPlayerScreen(channel);
    }

    private Intent selectNewPlayerScreen(Channel channel) {
        ContentDescriptor contentDescriptor = createContent(channel);
        return ViewingExperience.createIntent(context, contentDescriptor);
    }

    /**
     * The Channel subtype decides the content type: a LiveChannel gives LIVE and a RecordedChannel
     * gives RECORDED, both keyed by channel.id. Any other subtype throws IllegalArgumentException
     * naming its class.
     */
    private ContentDescriptor createContent(Channel channel) {
        ContentDescriptor content;
        if (channel instanceof LiveChannel) {
            content = new ContentDescriptor(ContentType.LIVE, channel.id);

        } else if (channel instanceof RecordedChannel) {
            content = new ContentDescriptor(ContentType.RECORDED, channel.id);
        } else {
            throw new IllegalArgumentException("Unknown channel type: " + channel.getClass().getCanonicalName());
        }
        return content;
    }

    public Intent selectPlayerScreen(ContentHolder holder) {
            return selectNewPlayerScreen(holder);

    }

    private Intent selectNewPlayerScreen(ContentHolder holder) {
        // Passes the holder's existing descriptor on unchanged; a null holder throws
        // NullPointerException at this field read.
        return ViewingExperience.createIntent(context, holder.contentDescriptor);
    }

    public Intent selectFollowingScreen() {
        Intent intent;
        switch (HWDep.getUserInterface()) {
            case Phone:
                intent = PhoneFavouritesScreen.createIntent(context);
                break;
            case Tablet:
                intent = TabletFavouritesScreen.createIntent(context);
                break;
            default:
                throw unknownUserInterfaceError();
        }
        return intent;
    }

    public Intent selectMyVideosScreen() {
        Intent intent;
        switch (HWDep.getUserInterface()) {
            case Phone:
                intent = PhoneMyVideosScreen.createIntent(context);
                break;
            case Tablet:
                intent = TabletMyVideosActivity.createIntent(context);
                break;
            default:
                throw unknownUserInterfaceError();
        }
        return intent;
    }

    /**
     * The no-network screen's class, for ATTNoNetworkScreen to open.
     */
    public Class<? extends Activity> selectATTNoNetworkScreen() {
        // Unlike the other selectors, this hands back the Activity class, not an Intent.
        Class<? extends Activity> screen;
        switch (HWDep.getUserInterface()) {
            case Phone:
                screen = ATTNoNetworkPhone.class;
                break;
            case Tablet:
                screen = ATTNoNetworkTablet.class;
                break;
            default:
                throw unknownUserInterfaceError();
        }
        return screen;
    }

    public Intent selectSettingsScreen(Context context, SettingsFragment.SettingsScreen settingsScreen) {
        // The parameter shadows the injected field, so this Intent is built from the caller's
        // context.
        return SettingsActivityCompat.createIntent(context, settingsScreen);
    }

    //region private methods

    private IllegalStateException unknownUserInterfaceError() {
        // Calls getUserInterface again, so the message names the value read at this moment. If
        // that value were null, name() would throw NullPointerException instead.
        String errorMsg = String.format("Unknown user interface: %s", HWDep.getUserInterface().name());
        return new IllegalStateException(errorMsg);
    }

    //endregion

}
