package tv.velbedex.velbedex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.velbedex.helper.ActivityDispatch;

/**
 * Opens the player for the device: PhonePlayerScreen on a phone, TabletEventScreen on a tablet.
 * Content links (velbedex:/c/&lt;id&gt;, velbedex:/r/&lt;id&gt; and the site's channel and
 * recorded urls) come in here too and reach the player with their data.
 */
public class PlayerDispatch extends ActivityDispatch {

    /**
     * The player screens read the channel from this extra.
     */
    static final String CHANNEL_KEY = "channel";

    public static Intent createIntent(Context context, Channel channel) {
        Intent intent = new Intent(context, PlayerDispatch.class);
        intent.putExtra(CHANNEL_KEY, channel);
        return intent;
    }

    @Override
    protected Class<? extends Activity> select() {
        final Class<? extends Activity> playerScreen;
        switch (HWDep.getUserInterface()) {
            case Phone:
                playerScreen = PhonePlayerScreen.class;
                break;
            case Tablet:
                playerScreen = TabletEventScreen.class;
                break;
            default:
                throw new IllegalStateException("Unknown user interface: " + HWDep.getUserInterface());
        }
        return playerScreen;
    }
}
