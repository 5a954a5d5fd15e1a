package tv.velbedex.objects.playerfragment.playerliblistener;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.net.URI;

import tv.velbedex.player.api.LogoClickListener;

/**
 * Opens the link of a tapped player logo in the app that handles it, usually the browser.
 */
public class LogoClickListenerImpl implements LogoClickListener {

    private final Activity activity;

    public LogoClickListenerImpl(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onLogoClick(final URI linkUri) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(linkUri.toString())));
    }
}
